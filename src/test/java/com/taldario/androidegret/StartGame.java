/*
 * Drives MainActivity for a fixed eight seconds, idling the main looper every 50 ms so posted work
 * runs, and builds each activity the app starts so that its screen exists too; the last one built
 * becomes top. It then walks up to three view trees in turn (MainActivity's decor, top's decor if
 * another activity was started, the latest showing dialog) to print their texts. It paints the
 * same trees in the same order onto one bitmap sized to MainActivity's screen, so later layers
 * cover earlier ones.
 */
package com.taldario.androidegret;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import support.Wait;

/**
 * The start command (README): starts the stand-in server, launches MainActivity, lets it run for
 * some seconds (opening the screens the program starts), prints what the screen shows and saves it
 * as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {

    @Test
    public void start() throws Exception {
        Wait.server();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity top = activity;
        // Each pass idles the main looper and takes at most one started intent, because
        // getNextStartedActivity removes the intent it returns; two starts in one pass are picked
        // up on consecutive passes.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An intent with no component, such as an implicit one, is skipped and never built.
            if (next != null && next.getComponent() != null) {
                System.out.println("== started: " + next.getComponent().getClassName());
                // Class.forName and asSubclass throw if the named class is absent or is not an
                // Activity, which ends the run; earlier activities are built but only the latest
                // is kept as top.
                top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                        .setup().get();
            }
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("== screen texts:");
        print(screen);
        if (top != activity) {
            System.out.println("== " + top.getClass().getSimpleName() + ":");
            print(top.getWindow().getDecorView());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is looked at, and one already dismissed counts as none.
        View dialogView = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (dialogView != null) {
            System.out.println("== dialog:");
            print(dialogView);
        }
        System.out.println("== toasts shown: " + ShadowToast.shownToastCount() + ", the latest: " + ShadowToast.getTextOfLatestToast());
        System.out.println("== game messages: " + activity.engine.gameMessages());
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (top != activity) {
            top.getWindow().getDecorView().draw(canvas);
        }
        if (dialogView != null) {
            // Centres the dialog on the screen: with a 480-pixel-wide screen and a 300-pixel-wide
            // dialog, the canvas moves right by 90.
            canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // The path is relative to the working directory; FileOutputStream throws if the target
        // folder does not exist there.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/start.png");
    }

    /**
     * Depth-first walk that prints every non-empty TextView text at a fixed two-space indent,
     * including buttons, which are TextView subclasses; an invisible or gone view hides its whole
     * subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
