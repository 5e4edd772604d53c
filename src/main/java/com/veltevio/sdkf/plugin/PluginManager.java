/*
 * Loads one plugin APK into the host app and exposes the API objects it provides. loadPlugin reads
 * a JSON config from inside the APK, links native libraries, builds an AssetManager and Resources
 * over the APK, and extracts dex files and native libraries into working directories. It then
 * creates a plugin Application whose base context is a PluginContext, and injects each configured
 * dex. A process-wide singleton must be created by init before getInstance is called. The
 * PluginInfo and PluginContext that loadPlugin stores in fields are later read by injectDex,
 * finishLoad, hasPlugin and getPluginApi.
 */
package com.veltevio.sdkf.plugin;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.veltevio.sdk.access.IGPApi;
import com.veltevio.sdkf.config.PluginPaths;
import com.veltevio.sdkf.core.DexInfo;
import com.veltevio.sdkf.core.PluginContext;
import com.veltevio.sdkf.core.PluginInfo;
import com.veltevio.sdkf.env.SdkEnvironment;
import com.veltevio.sdkf.factory.PluginFactory;
import com.veltevio.sdkf.factory.PluginFactoryProvider;
import com.veltevio.sdkf.framework.FrameworkLog;
import com.veltevio.sdkf.framework.NativeLibLinker;
import com.veltevio.sdkf.helper.DefaultPluginHelper;
import com.veltevio.sdkf.helper.PluginHelper;
import com.veltevio.sdkf.loader.DexInjector;
import com.veltevio.sdkf.loader.NativeLibExtractor;
import com.veltevio.sdkf.loader.PluginApkHolder;
import com.veltevio.sdkf.loader.PluginComponentLoader;
import com.veltevio.sdkf.loader.PluginDataLoader;
import com.veltevio.sdkf.record.LinkRecorder;
import com.veltevio.sdkf.resource.ResourceRefresher;
import com.veltevio.sdkf.util.AppHolder;
import com.veltevio.sdkf.util.FileUtil;
import com.veltevio.sdkf.util.LogUtil;
import com.veltevio.sdkf.util.ToastUtil;
import com.veltevio.sdkf.util.ZipUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as a FileFilter, so a directory listing can pick out candidate plugin APKs.
 */
public class PluginManager implements FileFilter {
    /**
     * Set to true only at the end of finishLoad, after every dex has been attempted.
     */
    private boolean mInitialized = false;
    private PluginHelper mHelper;
    private Context mContext;
    private static PluginManager sInstance = null;
    private PluginFactory mFactory;
    private PluginInfo mPluginInfo;
    private PluginContext mPluginContext;

    /**
     * Private so that instances come only from init; it also initialises SdkEnvironment with the
     * same context.
     */
    private PluginManager(Context context) {
        this.mHelper = new DefaultPluginHelper();
        this.mFactory = PluginFactoryProvider.get();
        this.mContext = context;
        SdkEnvironment.init(context);
    }

    public static PluginManager getInstance() {
        checkInitialized();
        return sInstance;
    }

    private static void checkInitialized() {
        if (null == sInstance) {
            throw new IllegalStateException("Please init the PluginManager first!");
        }
    }

    /**
     * A repeated call only logs, so the context passed by any later call is ignored.
     */
    public static void init(Context context) {
        if (sInstance != null) {
            FrameworkLog.log("PluginManager have been initialized, YOU needn't initialize it again!");
        } else {
            FrameworkLog.log("init PluginManager...");
            sInstance = new PluginManager(context);
        }
    }

    public PluginInfo getPluginInfo() {
        return this.mPluginInfo;
    }

    /**
     * Steps depend on order: the config must fill the dex list before prepareFiles extracts those
     * dex files, and mPluginContext must exist before loadDexes, because injectDex passes it to
     * API constructors.
     */
    public PluginInfo loadPlugin(File file) {
        PluginInfo pInfo = new PluginInfo();

        // Stored before anything else, so code that reads the field during the load sees this
        // PluginInfo.
        this.mPluginInfo = pInfo;
        this.mPluginInfo.setName(file.getName());
        this.readInfoFromPlugin(file.getAbsolutePath(), pInfo);
        copyAssetPlugin();
        this.mPluginInfo.setPath(file.getAbsolutePath());
        // A native linking failure is only printed and loading continues.
        try {
            NativeLibLinker.link(mContext, file.getAbsolutePath(), this.mPluginInfo);
            LinkRecorder.save();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // addAssetPath is invoked reflectively so the new AssetManager reads resources from the
        // plugin APK. A failure here throws and aborts the whole load, unlike the other steps.
        try {
            AssetManager assets = AssetManager.class.newInstance();
            Method mh = assets.getClass().getMethod("addAssetPath", String.class);
            mh.invoke(assets, file.getAbsolutePath());
            this.mPluginInfo.setAssetManager(assets);
            Resources res = this.mContext.getResources();
            // Reuses the host's display metrics and configuration, so plugin resources resolve for
            // the same screen and locale.
            Resources newRes = new Resources(assets, res.getDisplayMetrics(), res.getConfiguration());
            this.mPluginInfo.setResources(newRes);
        } catch (Exception e) {
            throw new RuntimeException("Unable to create Resources&Assets for " + pInfo.getName() + " : " + e.getMessage());
        }
        prepareFiles(pInfo);

        mPluginContext = new PluginContext(mContext.getApplicationContext(), pInfo);

        try {
            // The class is resolved through the loader that loaded PluginInfo, and a plain
            // Application is created reflectively; failures are printed and leave the application
            // unset.
            Application app = (Application) pInfo.getClass().getClassLoader().loadClass(Application.class.getCanonicalName()).newInstance();
            injectBaseContext(pInfo, app);
            pInfo.setApplication(app);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //加载插件中配置的各个Dex
        loadDexes(pInfo);
        FrameworkLog.log("Build pluginInfo => " + pInfo);
        return pInfo;

    }

    /**
     * Assigns ContextWrapper's private mBase field, so calls the Application forwards to its base
     * context go to the PluginContext.
     */
    private void injectBaseContext(final PluginInfo pInfo, Application app) {
        //通过反射将插件Context设置为Application的mBase
        try {
            Field mBaseField =
                    ContextWrapper.class.getDeclaredField("mBase");
            mBaseField.setAccessible(true);
            mBaseField.set(app, this.mPluginContext);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean accept(File pathname) {
        if (pathname.isDirectory()) {
            return false;
        }
        if (pathname.getName().endsWith(".apk")) {
            return true;
        }
        return false;
    }

    public PluginFactory getFactory() {
        return this.mFactory;
    }

    public PluginContext getPluginContext() {
        return this.mPluginContext;
    }

    /**
     * Extracts the config file into CONFIG_DIR and parses it. If extraction or reading fails, json
     * stays null and the dex list is left empty.
     */
    private void readInfoFromPlugin(String pluginPath, PluginInfo pInfo) {
        LogUtil.d("PluginManager", "readInfoFromPlugin");
        String json = null;
        try {
            String target = PluginPaths.CONFIG_DIR;
            //从插件包中解压出配置文件
            File file = new File(pluginPath);
            ZipUtil result = ZipUtil.extract(file, target + File.separator, PluginConstants.CONFIG_FILE_NAME, false);
            if (result.success) {
                json = FileUtil.readFile(target + File.separator + PluginConstants.CONFIG_FILE_NAME, "utf-8").toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (json != null) {
            try {
                JSONObject jdata = new JSONObject(json);
                pInfo.setVersion(jdata.getString("version"));
                LogUtil.d("PluginManager", "readInfoFromPlugin mVersion " + pInfo.getVersion());
                JSONArray jdex = jdata.getJSONArray("dex");
                for (int i = 0; i < jdex.length(); i++) {
                    // Each entry needs name, dummy_class, new_instance and priority; a missing key
                    // throws JSONException, which stops the loop. Dexes added before the failing
                    // entry stay in the list.
                    JSONObject jd = (JSONObject) jdex.get(i);
                    DexInfo dex = new DexInfo();
                    dex.setName(jd.getString("name"));
                    // The path points into DEX_DIR, where prepareFiles later extracts the file of
                    // the same name.
                    dex.setPath(PluginPaths.DEX_DIR + File.separator + dex.getName());
                    dex.setDummyClass(jd.getString("dummy_class"));
                    dex.setNewInstance(jd.getBoolean("new_instance"));
                    dex.setPriority(jd.getInt("priority"));
                    HashSet<String> names = new HashSet<String>();
                    // Without include_interface the set stays empty, so hasPlugin and getPluginApi
                    // never match this dex.
                    if (jd.has("include_interface")) {
                        JSONArray json_names = jd.getJSONArray("include_interface");
                        for (int j = 0; j < json_names.length(); j++) {
                            names.add(json_names.getString(j));
                        }
                    }
                    dex.setInterfaces(names);
                    pInfo.addDex(dex);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LogUtil.d("PluginManager", e.getMessage());
            }
        }
    }

    /**
     * Opens and closes the named asset only to test that it is present; nothing is copied, and a
     * missing asset only shows a toast.
     */
    private void copyAssetPlugin() {
        try {
            AssetManager am = AppHolder.getApplication().getAssets();
            //检测assets目录中是否包含对应的资源文件，如果不包含则报错
            am.open("gp_sdk_plugin.apk").close();
        } catch (IOException e) {
            ToastUtil.show("请确保assets中的资源已经全部拷贝到工程目录下");
        }
    }

    private void loadDexes(final PluginInfo pInfo) {
        LogUtil.d("PluginManager", "开始加载Dex");
        try {
            final File file = new File(pInfo.getPath());
            PluginApkHolder.getInstance().setApkFile(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sorts the list in place with a DexInfo as the comparator, so the injection order is
        // fixed before the loop.
        Collections.sort(pInfo.getDexList(), new DexInfo());
        ArrayList<DexInfo> dexs = pInfo.getDexList();
        for (int i = 0; i < dexs.size(); i++) {
            LogUtil.d("PluginManager", "开始加载Dex : " + dexs.get(i).getName());
            // Resources are refreshed after each successful injection, while a failed dex is only
            // logged and the loop moves on to the next.
            boolean result = injectDex(dexs.get(i));
            if (result) {
                refreshResources();
            } else {
                LogUtil.d("PluginManager", "加载Dex:" + dexs.get(i).getName() + "失败");
            }
        }
        finishLoad();
    }

    /**
     * Loads components and data from the APK using the PluginContext built in loadPlugin.
     * mInitialized becomes true even if that step throws.
     */
    private void finishLoad() {
        try {
            File file = new File(this.mPluginInfo.getPath());
            PluginComponentLoader.load(getInstance().getPluginContext(), file);
            PluginDataLoader.load(getInstance().getPluginContext(), file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mInitialized = true;
    }

    private void refreshResources() {
        ResourceRefresher.getInstance().refresh();
    }

    /**
     * Returns true only when DexInjector reports success and, for new_instance entries, the API
     * object was built. Any failure shows a toast naming the dex.
     */
    private boolean injectDex(DexInfo dex) {
        boolean result = false;
        LogUtil.d("PluginManager", "load sdk dex:" + dex.getName());

        try {
            Class testDex = null;
            boolean hasInject = false;
            try {
                // Checks whether the dummy class already resolves. The result only selects which
                // message is logged, because DexInjector.inject runs in both cases.
                testDex = Class.forName(dex.getDummyClass());
                if (testDex != null) {
                    hasInject = true;
                }
            } catch (Exception e) {
                hasInject = false;
            }
            if (hasInject) {
                LogUtil.d("PluginManager", "dex has been injected, skipped");
            } else {
                LogUtil.d("PluginManager", "dex not injected, continue");
            }
            long injectStart = System.currentTimeMillis();
            boolean isInjectSuccess = DexInjector.inject(dex.getPath(), PluginPaths.ODEX_DIR, PluginPaths.LIB_DIR, dex.getDummyClass());
            LogUtil.d("PluginManager",
                    "inject dex result : " + isInjectSuccess + ", cost "
                            + (System.currentTimeMillis() - injectStart));
            if (isInjectSuccess) {
                if (dex.isNewInstance()) {
                    // The dummy class must have a public constructor taking a Context and must
                    // implement IGPApi. Otherwise the exception is caught below and the result
                    // stays false.
                    Class<?> clazz = Class.forName(dex.getDummyClass());
                    Constructor<?> cons = clazz.getConstructor(Context.class);

                    IGPApi api = (IGPApi) cons.newInstance(PluginManager.getInstance().getPluginContext());

                    dex.setApi(api);
                }
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            LogUtil.d("PluginManager", " inject dex fail");
            e.printStackTrace();
        }
        if (!result) {
            ToastUtil.show("Dex:" + dex.getName() + "初始化失败，功能使用可能不正常");
        }
        return result;
    }

    /**
     * Matches only dexes that have a built API. Example: a dex with new_instance false that lists
     * "pay" makes hasPlugin("pay") return false.
     */
    public boolean hasPlugin(String name) {
        if (mPluginInfo != null && mPluginInfo.getDexList() != null) {
            Iterator<DexInfo> it = mPluginInfo.getDexList().iterator();
            while (it.hasNext()) {
                DexInfo dex = it.next();
                if (dex.getApi() != null && dex.getInterfaces().contains(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the API of the first dex in sorted order that lists the name. That value can be
     * null, as in the new_instance false case above, so a non-null result is not guaranteed even
     * when a name matches.
     */
    public IGPApi getPluginApi(String name) {
        if (mPluginInfo != null && mPluginInfo.getDexList() != null) {
            Iterator<DexInfo> it = mPluginInfo.getDexList().iterator();
            while (it.hasNext()) {
                DexInfo dex = it.next();
                if (dex.getInterfaces().contains(name)) {
                    return dex.getApi();
                }
            }
        }
        return null;
    }

    /**
     * Clears DEX_DIR first so that dex files from an earlier load are not left behind, then makes
     * sure all three working directories exist.
     */
    public boolean prepareFiles(PluginInfo pInfo) {
        FileUtil.deleteFile(PluginPaths.DEX_DIR);
        PluginPaths.ensureDir(PluginPaths.DEX_DIR);
        PluginPaths.ensureDir(PluginPaths.ODEX_DIR);
        PluginPaths.ensureDir(PluginPaths.LIB_DIR);

        for (int i = 0; i < pInfo.getDexList().size(); i++) {
            File file = new File(pInfo.getPath());
            String target = PluginPaths.DEX_DIR + File.separator;
            // Each configured dex is extracted by name from the APK. The first failure returns
            // false, and native library extraction is then skipped.
            ZipUtil result = ZipUtil.extract(file, target, pInfo.getDexList().get(i).getName(), false);
            if (!result.success) {
                return false;
            }
        }
        NativeLibExtractor.getInstance().extract(AppHolder.getApplication(), pInfo.getPath(), PluginPaths.LIB_DIR);
        return true;
    }

    public boolean isInitialized() {
        return this.mInitialized;
    }
}
