package server;

/** Stand-in routes: the pay page, coins, and the WeChat API host. */
final class PayApi {

    private PayApi() {
    }

    static void register() {
    }
}
