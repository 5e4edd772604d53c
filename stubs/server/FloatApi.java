package server;

/** Stand-in routes: the floating window's endpoints (gifts, events, coupons, password, customer service). */
final class FloatApi {

    private FloatApi() {
    }

    static void register() {
    }
}
