/*
 * Checks two utility paths: NetActionController.commitAction posting a launch action that the
 * server logs with the stored user id and the game id, and the channel name read from a META-INF
 * entry of the APK file the application points at, which also goes into DataUtils.getSDKInfo.
 */
package com.elnezo.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.elnezo.account.model.Account;
import com.elnezo.http.DataUtils;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.HttpApi;
import support.Wait;

@RunWith(RobolectricTestRunner.class)
public class UtilJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void commitActionLogsTheFirstLaunchAtTheStandIn() {
        Wait.server();
        // The user id stored on the account is what commitAction sends as uid.
        Account.getExistedInstance().setUserInfo(Account.INFOKEY_USERID, "uid7", app);
        // Counting first makes index before the first entry this call adds.
        int before = HttpApi.actions().size();
        NetActionController.commitAction(0, null, "game7", app);
        Wait.until(() -> HttpApi.actions().size() > before);
        JsonObject logged = HttpApi.actions().get(before);
        assertEquals("0", logged.get("action").getAsString());
        assertEquals("uid7", logged.get("uid").getAsString());
        assertEquals("game7", logged.get("gameId").getAsString());
    }

    @Test
    public void channelComesFromTheApkEntryAndGoesIntoSdkInfo() throws Exception {
        File apk = File.createTempFile("channel", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            // The entry holds no data; the channel is the part of its name after "zs2345_", here
            // wan37.
            zip.putNextEntry(new ZipEntry("META-INF/zs2345_wan37"));
        }
        // Pointing sourceDir at the temporary zip makes the channel lookup read it.
        app.getApplicationInfo().sourceDir = apk.getPath();
        assertEquals("wan37", DataUtils.getChannelStr(app));
        assertEquals("wan37", DataUtils.getSDKInfo("g1", app).getString("channel"));

        // Rewriting the same file without that entry makes ChannelUtil.getChannelStr return the
        // empty string.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
        }
        assertEquals("", ChannelUtil.getChannelStr(app));
    }
}
