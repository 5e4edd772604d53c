package server;

/** Stand-in routes: the bridge SDK's server (init, simulated login and order, role upload). */
final class BridgeApi {

    private BridgeApi() {
    }

    static void register() {
    }
}
