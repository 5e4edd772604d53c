package server;

/** Stand-in routes: the passport and account endpoints, over an in-memory user table. */
final class AccountApi {

    private AccountApi() {
    }

    static void register() {
    }
}
