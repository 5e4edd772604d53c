package android.flamingo.support.v4.app;

/**
 * Stand-in for the relocated support library's FragmentActivity (android.flamingo is the support
 * library v4 moved to another package): the support library's own FragmentActivity under this name.
 */
public class FragmentActivity extends android.support.v4.app.FragmentActivity {
}
