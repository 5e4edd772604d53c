/*
 * Drives the update flow end to end against the test server. setUp publishes a random 300 KB APK
 * as version code 5, named "1.5", mounts external storage with ample free blocks, and creates a
 * host activity. Most tests call Game2345SDK.checkUpdate with an installed version code, then
 * follow each started intent with nextStarted and open it with open, which builds the screen and
 * keeps its controller so tearDown can destroy it. The tests cover the offer, the download and
 * install intent, resuming after a network loss, reusing a matching file, quitting on cancel,
 * doing nothing when the version is current, an MD5 mismatch and low storage.
 */
package com.elnezo.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elnezo.util.Game2345SDK;
import com.elnezo.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import server.HttpApi;
import server.StubServer;
import support.Wait;

/** The update check: Game2345SDK.checkUpdate, UpdateDialogActivity, DownloadDialogActivity. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private static final String GAME = "update-game";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * 300 × 1024 = 307200 bytes, which the download screen shows as 300.00KB.
     */
    private final byte[] apk = new byte[300 * 1024];
    private Activity game;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        Wait.server();
        // A fixed seed gives the same bytes on every run.
        new Random(3).nextBytes(apk);
        // Version code 5 with package com.example.game yields the saved name
        // com.example.game_5.apk that the tests look for.
        HttpApi.publish(GAME, 5, "1.5", "com.example.game", apk);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 10000 available blocks leave room for the 300 KB file; the low-storage test lowers this
        // to 10.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Closes the screens opened, so that a download screen left open hears no later test's network events. */
    @After
    public void tearDown() {
        // Destroying each screen also unregisters anything it listens to, such as the connectivity
        // broadcasts the resume test sends.
        for (ActivityController<?> screen : opened) {
            screen.pause().stop().destroy();
        }
    }

    private Intent nextStarted() {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so successive calls walk through
        // the started activities in order.
        Wait.until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checks that the intent targets the expected screen before building that screen from it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        return screen.get();
    }

    private static View view(Activity a, String id) {
        // Views are found by resource name through Utils.getId, not through a generated R class.
        return a.findViewById(Utils.getId(a, id));
    }

    @Test
    public void newerVersionIsOfferedDownloadedCheckedAndInstalled() {
        // Installed version 3 is older than the published 5, so the update dialog is started.
        Game2345SDK.checkUpdate(game, GAME, 3);
        UpdateDialogActivity dialog = open(UpdateDialogActivity.class, nextStarted());
        assertEquals("检测到新版本1.5", ((TextView) view(dialog, "tv_dialog_message")).getText().toString());

        view(dialog, "tv_update").performClick();
        Intent download = nextStarted();
        // The download goes to the external storage root plus "/2345gameSDk".
        assertEquals(Environment.getExternalStorageDirectory() + "/2345gameSDk", download.getStringExtra("update_path"));
        DownloadDialogActivity downloading = open(DownloadDialogActivity.class, download);
        // The close button stays hidden while a download runs; the MD5 test shows it becomes
        // visible after an error.
        assertEquals(View.GONE, view(downloading, "ib_closebutton").getVisibility());

        // The install intent is only started once the file is complete, so the progress views can
        // be read as final after this point.
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("100%", ((TextView) view(downloading, "tv_download_percent")).getText().toString());
        assertEquals(100, ((ProgressBar) view(downloading, "pb_download_progress")).getProgress());
        // 307200 / 1024 = 300.00 for both the received and the total size.
        assertEquals("300.00KB/300.00KB", ((TextView) view(downloading, "tv_download_size")).getText().toString());
        File saved = new File(download.getStringExtra("update_path"), "com.example.game_5.apk");
        assertEquals(apk.length, saved.length());
    }

    @Test
    public void aDownloadCutByANetworkLossResumesWhenTheNetworkReturns() throws Exception {
        new File(UpdateDialogActivity.SDCard, "2345gameSDk/com.example.game_5.apk").delete(); // fixed at class load: an earlier test's
        // asked signals that the download request reached the server; cut holds the response until
        // the network has been taken away.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch cut = new CountDownLatch(1);
        // This route replaces the download handler, so the first request blocks and then fails
        // with an empty 500.
        StubServer.route("downloads.example/game/com.example.game_5.apk", x -> {
            asked.countDown();
            cut.await();
            x.send(500, "text/plain", new byte[0]);
        });
        Game2345SDK.checkUpdate(game, GAME, 3);
        view(open(UpdateDialogActivity.class, nextStarted()), "tv_update").performClick();
        Intent download = nextStarted();
        DownloadDialogActivity downloading = open(DownloadDialogActivity.class, download);
        assertTrue(asked.await(15, TimeUnit.SECONDS));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Removing the active network and broadcasting the change triggers the screen's
        // connectivity handling; idling the main looper delivers the broadcast before the error
        // text is read.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("网络连接异常", ((TextView) view(downloading, "tv_download_error")).getText().toString());

        // Publishing again makes the retry after the network returns receive the APK bytes instead
        // of the blocking route.
        HttpApi.publish(GAME, 5, "1.5", "com.example.game", apk);
        cut.countDown();
        // Restoring the saved NetworkInfo and broadcasting again resumes the download, which ends
        // in an install intent and a full-size file.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
        assertEquals(apk.length, new File(download.getStringExtra("update_path"), "com.example.game_5.apk").length());
    }

    @Test
    public void anApkAlreadyDownloadedWithTheRightMd5IsInstalledWithoutDownloading() throws Exception {
        // The exact published bytes are written to the target path first, so the MD5 matches and
        // the next started intent is the install, with no download screen.
        File saved = new File(Environment.getExternalStorageDirectory(), "2345gameSDk/com.example.game_5.apk");
        saved.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(apk);
        }
        Game2345SDK.checkUpdate(game, GAME, 3);
        view(open(UpdateDialogActivity.class, nextStarted()), "tv_update").performClick();
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void cancelQuitsThroughTheQuitCallback() {
        boolean[] quit = new boolean[1];
        // Version 4 is still older than 5, so the dialog appears, and cancelling it must call this
        // listener and finish the dialog.
        Game2345SDK.registQuitGameListener(() -> quit[0] = true);
        Game2345SDK.checkUpdate(game, GAME, 4);
        UpdateDialogActivity dialog = open(UpdateDialogActivity.class, nextStarted());
        view(dialog, "tv_cancle").performClick();
        assertTrue(quit[0]);
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void currentVersionOpensNothingAndDropsOldDownloads() throws Exception {
        // An older APK is left in the files directory; a current version code of 5 opens nothing
        // and removes that apk directory, which the wait polls for.
        File old = new File(app.getFilesDir(), "apk/com.example.game_4.apk");
        old.getParentFile().mkdirs();
        new FileOutputStream(old).close();
        Game2345SDK.checkUpdate(game, GAME, 5);
        Wait.until(() -> !old.getParentFile().exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void downloadWithAnotherMd5IsDeletedAndNotInstalled() {
        // The UpdateInfo is built by hand and opens the download screen directly; its MD5 differs
        // from that of the served bytes.
        UpdateInfo info = new UpdateInfo();
        info.url = "http://downloads.example/game/com.example.game_5.apk";
        info.filename = "tampered";
        info.fileLength = "300.00KB";
        info.fileMd5 = "0123456789abcdef0123456789abcdef";
        // The internal files directory is used as the download path here, not external storage.
        File dir = new File(app.getFilesDir(), "apk");
        DownloadDialogActivity downloading = open(DownloadDialogActivity.class,
                new Intent(app, DownloadDialogActivity.class).putExtra("update_info", info).putExtra("update_path", dir.getPath()));
        TextView error = (TextView) view(downloading, "tv_download_error");
        // The error text is set only after the download and the MD5 check end.
        Wait.until(() -> error.getText().length() > 0);
        assertEquals("安装包校验失败，请从示例手机助手更新游戏", error.getText().toString());
        assertEquals(View.VISIBLE, view(downloading, "ib_closebutton").getVisibility());
        // The file is saved as filename plus ".apk", and a failed check deletes it.
        assertFalse(new File(dir, "tampered.apk").exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tooLittleStorageShowsAToastAndStartsNothing() {
        // With only 10 available blocks, clicking update shows a toast naming the 300.00KB needed
        // and starts no download screen.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10, 10, 10);
        Game2345SDK.checkUpdate(game, GAME, 3);
        UpdateDialogActivity dialog = open(UpdateDialogActivity.class, nextStarted());
        view(dialog, "tv_update").performClick();
        assertEquals("存储空间不足，至少需要300.00KB", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
