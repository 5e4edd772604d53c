/*
 * Robolectric tests of SDKLoginActivity. Launched without extras, it shows the main fragment,
 * identified by that fragment's layoutName argument, has no user name view, ignores back and
 * finishes on the close icon. With the hasLogin and userName extras, it shows the given name.
 */
package com.lanrato.h5gamessdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.lanrato.h5gamessdk.activity.SDKLoginActivity;
import com.taldario.androidegret.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The H5 SDK's login screen: its first fragment and its close icon. */
@RunWith(RobolectricTestRunner.class)
public class SDKLoginActivityTest {

    @Test
    public void showsTheMainFragmentAndTheCloseIconClosesIt() {
        SDKLoginActivity screen = Robolectric.buildActivity(SDKLoginActivity.class).setup().get();
        // The fragment in the container carries its layout as the "layoutName" argument, which is
        // how the main fragment is recognised.
        assertEquals(SDKLoginActivity.MAIN_FRAGMENT_LAYOUT_NAME, screen.getSupportFragmentManager()
                .findFragmentById(R.id.sq_h5_sdk_fragment_container).getArguments().getString("layoutName"));
        // Without login extras the layout has no user name view.
        assertNull(screen.findViewById(R.id.tv_user_name));
        // Back alone does not finish the screen; only the close icon does.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.iv_close_icon).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aSignedInUserIsWelcomedByName() {
        // hasLogin with a userName switches the screen to the welcome layout that shows the name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SDKLoginActivity.class)
                .putExtra("hasLogin", true).putExtra("userName", "alice");
        SDKLoginActivity screen = Robolectric.buildActivity(SDKLoginActivity.class, intent).setup().get();
        assertEquals("alice", ((TextView) screen.findViewById(R.id.tv_user_name)).getText().toString());
    }
}
