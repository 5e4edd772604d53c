/*
 * Builds plugin APKs as zip files in temporary storage and feeds them to PluginManager: apk()
 * writes plugin_config.json followed by one entry per dex name, and dex() renders one config
 * record. setUp clears the private sInstance field by reflection before calling init, so earlier
 * tests leave no manager behind. Results are read from the returned PluginInfo, from the manager's
 * and factory's lookups, from log lines tagged PluginManager through logs(), and from toasts
 * through told().
 */
package com.veltevio.sdkf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.veltevio.sdk.access.GPApiFactory;
import com.veltevio.sdk.access.GPSDKGamePayment;
import com.veltevio.sdk.access.IGPApi;
import com.veltevio.sdk.access.IGPPayObsv;
import com.veltevio.sdk.access.IGPSDKInitObsv;
import com.veltevio.sdk.access.IGPUserObsv;
import com.veltevio.sdk.bridge.GPApiWrapper;
import com.veltevio.sdk.bridge.IBridgeApi;
import com.veltevio.sdkf.config.PluginPaths;
import com.veltevio.sdkf.core.PluginInfo;
import com.veltevio.sdkf.plugin.PluginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The plugin loader with plugin APKs made here (config + dex entries); no asset gp_sdk_plugin.apk ships. */
@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

    /**
     * Fully qualified name of IGPApi; it is both the key passed to hasPlugin and getPluginApi and
     * the value quoted into include_interface.
     */
    static final String API = IGPApi.class.getName();

    /** A dummy class already on this class path, so the injector finds it loaded. */
    public static class PluginApi extends IBridgeApi {
        /**
         * Kept so a test can check which context the manager passed when it built this class.
         */
        final Context context;

        public PluginApi(Context context) {
            this.context = context;
        }

        public void initSdk(Context context, String appid, String appkey, IGPSDKInitObsv obsv) {
        }

        public void login(Activity activity, IGPUserObsv obsv) {
        }

        public void reLogin(Context context, IGPUserObsv obsv) {
        }

        public void buy(GPSDKGamePayment payParam, IGPPayObsv obsv) {
        }
    }

    @Before
    public void setUp() throws Exception {
        Field instance = PluginManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Nulls the static singleton so that the init call below does not run on state left by an
        // earlier test.
        instance.set(null, null);
        PluginManager.init(RuntimeEnvironment.getApplication());
    }

    /** A zip holding the config and each named entry (bytes = its name). */
    private File apk(String config, String... entries) throws Exception {
        File file = File.createTempFile("plugin", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("plugin_config.json"));
            zip.write(config.getBytes("UTF-8"));
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                // Each entry holds its own name as bytes, which lets a test compare an extracted
                // file with what went into the zip.
                zip.write(entry.getBytes("UTF-8"));
            }
        }
        return file;
    }

    private static String dex(String name, String dummy, boolean newInstance, int priority, String interfaces) {
        // interfaces is raw JSON placed inside the brackets, so callers quote names themselves,
        // and null leaves the key out: dex("a.dex", "X", true, 3, "\"p\"") yields
        // {"name":"a.dex","dummy_class":"X","new_instance":true,"priority":3,"include_interface":["p"]}.
        return "{\"name\":\"" + name + "\",\"dummy_class\":\"" + dummy + "\",\"new_instance\":" + newInstance
                + ",\"priority\":" + priority + (interfaces == null ? "" : ",\"include_interface\":[" + interfaces + "]") + "}";
    }

    /**
     * Returns what follows the prefix in each matching message, in logging order: for the prefix
     * "load sdk dex:", the message "load sdk dex:high.dex" gives "high.dex".
     */
    private static List<String> logs(String prefix) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PluginManager")) {
            if (item.msg.startsWith(prefix)) {
                found.add(item.msg.substring(prefix.length()));
            }
        }
        return found;
    }

    private static boolean told(String text) {
        // Toasts shown through the main looper register only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.showedToast(text);
    }

    @Test
    public void dexesAreExtractedAndInjectedByPriorityAndAFailedInjectionServesNothing() throws Exception {
        // low.dex is listed first with priority 1 and high.dex second with priority 7; the asserts
        // below show that the list is sorted by descending priority, printed as name(priority),
        // and loaded in that order.
        File apk = apk("{\"version\":\"2.1\",\"dex\":[" + dex("low.dex", "plugin.Low", true, 1, "\"" + API + "\"") + ","
                + dex("high.dex", "plugin.High", true, 7, "\"" + API + "\"") + "]}", "low.dex", "high.dex");
        PluginInfo info = PluginManager.getInstance().loadPlugin(apk);

        assertEquals("2.1", info.getVersion());
        assertEquals("[high.dex(7), low.dex(1)]", info.getDexList().toString());
        assertEquals(PluginPaths.DEX_DIR + File.separator + "high.dex", info.getDexList().get(0).getPath());
        assertArrayEquals("low.dex".getBytes(), Files.readAllBytes(new File(PluginPaths.DEX_DIR, "low.dex").toPath()));
        assertEquals(List.of("high.dex", "low.dex"), logs("load sdk dex:"));
        // This JVM's class loader takes no dex: each injection fails, the user is told, no API is served.
        assertEquals(2, logs(" inject dex fail").size());
        assertTrue(told("Dex:high.dex初始化失败，功能使用可能不正常"));
        assertTrue(told("Dex:low.dex初始化失败，功能使用可能不正常"));
        assertFalse(PluginManager.getInstance().hasPlugin(API));
        assertNull(PluginManager.getInstance().getPluginApi(API));
        // With no plugin API served, the factory falls back to the GPApiWrapper singleton.
        assertSame(GPApiWrapper.getInstance(), GPApiFactory.getGPApi());
    }

    @Test
    public void anInjectedDexServesItsDeclaredInterfacesThroughTheFactory() throws Exception {
        // a.dex names PluginApi, already loaded here, with new_instance true; b.dex names
        // java.lang.String with new_instance false, under the higher priority 9 and the interface
        // pay.
        File apk = apk("{\"version\":\"1\",\"dex\":[" + dex("a.dex", PluginApi.class.getName(), true, 3, "\"" + API + "\"") + ","
                + dex("b.dex", "java.lang.String", false, 9, "\"pay\"") + "]}", "a.dex", "b.dex");
        PluginManager manager = PluginManager.getInstance();
        manager.loadPlugin(apk);

        IGPApi api = manager.getPluginApi(API);
        assertTrue(manager.hasPlugin(API));
        assertSame(manager.getPluginContext(), ((PluginApi) api).context);
        // Once a plugin serves IGPApi, the factory hands out that object instead of GPApiWrapper.
        assertSame(api, GPApiFactory.getGPApi());
        // Injected without new_instance: no API for its interface.
        assertFalse(manager.hasPlugin("pay"));
        assertNull(manager.getPluginApi("pay"));
    }

    @Test
    public void noAssetOrABrokenApkLoadsNoPlugin() throws Exception {
        assertSame(GPApiWrapper.getInstance(), GPApiFactory.getGPApi());
        // This toast is checked before any loadPlugin call, so it comes from init or from the
        // factory call above.
        assertTrue(told("请确保assets中的资源已经全部拷贝到工程目录下"));
        assertFalse(PluginManager.getInstance().hasPlugin(API));

        File broken = File.createTempFile("broken", ".apk");
        Files.write(broken.toPath(), "not a zip".getBytes());
        // A file that is not a zip does not throw: loadPlugin still returns a PluginInfo, with no
        // version and no dexes.
        PluginInfo info = PluginManager.getInstance().loadPlugin(broken);
        assertNull(info.getVersion());
        assertTrue(info.getDexList().isEmpty());
        assertFalse(PluginManager.getInstance().hasPlugin(API));
    }
}
