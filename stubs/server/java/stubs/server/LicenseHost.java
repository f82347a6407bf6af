/*
 * Stand-in for the licence server (license.example/api/v3/). It refuses every licence: check and
 * activate answer UNKNOWN_LICENSE, so the licence stays invalid and no key, session or credentials
 * are ever made.
 */
package stubs.server;

import org.joda.time.DateTime;

import java.util.HashMap;
import java.util.Map;

class LicenseHost implements LocalServer.Host {
    @Override
    public LocalServer.Reply handle(LocalServer.Request request) {
        if (!request.is("POST", "api/v3/license/check") && !request.is("POST", "api/v3/license/activate"))
            return null;
        Map<String, Object> refusal = new HashMap<>();
        refusal.put("status", "UNKNOWN_LICENSE");
        refusal.put("server_time", LocalServer.time(DateTime.now()));
        return LocalServer.Reply.json(refusal);
    }
}
