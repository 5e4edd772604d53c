package android.flamingo.support.v4.app;

/**
 * Stand-in for the relocated support library's ActivityCompat: the support library's own
 * ActivityCompat (requestPermissions and the rest) under this name.
 */
public class ActivityCompat extends android.support.v4.app.ActivityCompat {

    protected ActivityCompat() {
    }
}
