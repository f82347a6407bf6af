/*
 * Stand-in for the app's release host (app.example/android/latest-version): it answers the
 * latest release it knows, this build's own version until a newer one is published.
 */
package stubs.server;

import fi.brinotra.bbark.BuildConfig;

import java.nio.charset.StandardCharsets;

public class AppHost implements LocalServer.Host {
    public volatile String latest = BuildConfig.VERSION_NAME;

    @Override
    public LocalServer.Reply handle(LocalServer.Request r) {
        return r.is("GET", "android/latest-version")
                ? new LocalServer.Reply(200, "text/plain", latest.getBytes(StandardCharsets.UTF_8)) : null;
    }
}
