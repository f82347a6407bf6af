package stubs.server;

/**
 * Stand-in for the web store (store.example/api/v1/). Renewing a license takes a new key that was
 * bought there; nothing is ever paid here, so every renewal is refused as NO_LICENSE and no license
 * is extended.
 */
class StoreHost implements LocalServer.Host {
    @Override
    public LocalServer.Reply handle(LocalServer.Request request) {
        if (!request.is("GET", "api/v1/renew-license"))
            return null;
        if (request.query.get("new") == null)
            return LocalServer.Reply.status(400, "BAD_REQUEST");
        return LocalServer.Reply.status(404, "NO_LICENSE");
    }
}
