package server;

/** Stand-in routes: the H5 SDK's pages. */
final class H5Pages {

    private H5Pages() {
    }

    static void register() {
    }
}
