package server;

/** Stand-in routes: the game host's channel-id lookup and the unified SDK's own server. */
final class UsdkApi {

    private UsdkApi() {
    }

    static void register() {
    }
}
