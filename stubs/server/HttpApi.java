package server;

/** Stand-in routes: the account SDK's base endpoints (action log, update check and APK download, event notice). */
final class HttpApi {

    private HttpApi() {
    }

    static void register() {
    }
}
