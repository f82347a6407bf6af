/*
 * Stand-in for the store's licence renewal (store.example/api/v1/renew-license?old=&new=). No
 * billing is rebuilt: nothing was ever paid here, so every renewal is refused as unpaid (402,
 * NO_LICENSE: no paid licence behind the new key).
 */
package stubs.server;

class StoreHost implements LocalServer.Host {
    @Override
    public LocalServer.Reply handle(LocalServer.Request r) {
        return r.is("GET", "api/v1/renew-license") ? LocalServer.Reply.status(402, "NO_LICENSE") : null;
    }
}
