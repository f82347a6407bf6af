package stubs.server;

import fi.brinotra.bbark.BuildConfig;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the app's release host (app.example/android/latest-version): the latest release
 * it knows is this build's own version.
 */
class AppHost implements LocalServer.Host {
    @Override
    public LocalServer.Reply handle(LocalServer.Request r) {
        return r.is("GET", "android/latest-version")
                ? new LocalServer.Reply(200, "text/plain", BuildConfig.VERSION_NAME.getBytes(StandardCharsets.UTF_8)) : null;
    }
}
