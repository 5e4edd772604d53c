/*
 * Forwards the game's IGPApi calls to a bridge implementation whose class is named in manifest
 * metadata and looked up by reflection, but only in the main process. In other processes each call
 * just logs, and getters return fixed values instead: "0", "", false, or "" for the channel. Only
 * onActivityResult reaches the bridge out of the lifecycle callbacks. Login initializes the bridge
 * on demand using the credentials that initSdk stored in Config. It retries through a shared
 * main-looper handler after 1000 ms while init is running, and after 2000 ms when a login result
 * has error code 1. Before delegating, login, buy, uploadPlayerInfo and exit first ask
 * InstrumentationManager to check and repair its injection.
 */
package com.veltevio.sdk.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.veltevio.sdk.access.GPSDKGamePayment;
import com.veltevio.sdk.access.GPSDKInitResult;
import com.veltevio.sdk.access.GPSDKPlayerInfo;
import com.veltevio.sdk.access.GPUserResult;
import com.veltevio.sdk.access.IGPApi;
import com.veltevio.sdk.access.IGPExitObsv;
import com.veltevio.sdk.access.IGPPayObsv;
import com.veltevio.sdk.access.IGPSDKInitObsv;
import com.veltevio.sdk.access.IGPSDKInnerEventObserver;
import com.veltevio.sdk.access.IGPUploadPlayerInfoObsv;
import com.veltevio.sdk.access.IGPUserObsv;
import com.veltevio.sdk.config.Config;
import com.veltevio.sdk.config.FilePath;
import com.veltevio.sdk.dynamic.delegate.InstrumentationManager;
import com.veltevio.sdk.util.ApplicationUtils;
import com.veltevio.sdk.util.ManifestUtils;
import com.veltevio.sdk.util.NetTimeUtils;
import com.veltevio.sdk.util.ProcessUtils;
import com.veltevio.sdk.util.ReflectUtil;

public class GPApiWrapper implements IGPApi{

    /**
     * Volatile, so a thread that sees a non-null value at the unlocked check also sees a fully
     * constructed wrapper.
     */
    private static volatile IGPApi instance;

    public static IGPApi getInstance() {
        if (instance == null) {
            synchronized (GPApiWrapper.class) {
                // Net time, file paths and the Instrumentation hook (IS_HOOK) are set up inside
                // the lock, so they run only on the first creation; the wrapper is published only
                // after them, so no other thread sees it before they are done.
                if (instance == null) {
                    // The constructor runs first, so the bridge is resolved before net time, file
                    // paths and the instrumentation hook are set up.
                    GPApiWrapper wrapper = new GPApiWrapper();
                    NetTimeUtils.initNetTime();
                    FilePath.init(ApplicationUtils.getApplication());
                    InstrumentationManager.init();
                    InstrumentationManager.hookInstrumentation();
                    instance = wrapper;
                }
            }
        }
        return instance;
    }



    private static final String TAG = "GPApiWrapper";

    /**
     * Every main-process call is forwarded to this bridge. It is assigned only in the constructor,
     * so it stays null if the metadata bundle is missing or the reflective lookup throws.
     */
    private IBridgeApi mBase;

    private GPApiWrapper() {
        try {
            // Metadata key THIRD_SDK_API_CLASS_NAME names a class whose static getInstance is
            // called with no arguments, and the result is cast to IBridgeApi. Any exception is
            // printed and swallowed.
            Bundle bundle = ManifestUtils.getManifestMetaData();
            if (bundle != null) {
                String apiClassName = bundle.getString("THIRD_SDK_API_CLASS_NAME");
                mBase = (IBridgeApi) ReflectUtil.invokeMethod(apiClassName, "getInstance", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lifecycle callbacks from here through onNewIntent are deliberately empty and pass nothing to
     * the bridge.
     */
    @Override
    public void onStart(Activity act) {
    }

    @Override
    public void onCreate(Activity act) {
    }

    @Override
    public void onStop(Activity act) {
    }

    @Override
    public void onDestroy(Activity act) {
    }

    @Override
    public void onResume(Activity act) {
    }

    @Override
    public void onPause(Activity act) {
    }

    @Override
    public void onRestart(Activity act) {
    }

    @Override
    public void onNewIntent(Activity act) {
    }

    @Override
    public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
        // Unlike the other bridge calls, this one is not guarded by the main-process check.
        mBase.onActivityResult(act, requestCode, resultCode, data);
    }

    @Override
    public String getVersion() {
        String version;
        // Non-main processes report version "0" without consulting the bridge.
        if (ProcessUtils.isMainProcess()) {
            Log.i(TAG, "getVersion inMainProcess");
            version =  mBase.getVersion();
        } else {
            Log.i(TAG, "getVersion notInMainProcess");
            version = "0";
        }
        return version;
    }

    @Override
    public void setLogOpen(boolean isOn) {
        if (ProcessUtils.isMainProcess()) {
            Log.i(TAG, "setLogOpen inMainProcess");
            mBase.setLogOpen(isOn);
        } else {
            Log.i(TAG, "setLogOpen notInMainProcess");
        }
    }

    /**
     * Shared by all instances and bound to the main looper, so every delayed login retry and
     * deferred login runs on the UI thread.
     */
    protected static Handler sHandler = new Handler(Looper.getMainLooper());

    @Override
    public void initSdk(Context context, String cpAppID, String cpAppKey, final IGPSDKInitObsv obsv) {
        // Credentials are stored before the delay check. This lets login's lazy init reuse them
        // even when IS_DELAY_INIT makes this call skip initialization.
        Config.CP_APP_ID = cpAppID;
        Config.CP_APP_KEY = cpAppKey;
        boolean isDelayInit = false;
        Bundle bundle = ManifestUtils.getManifestMetaData();
        if (bundle != null) {
            // When the metadata flag IS_DELAY_INIT is true, nothing beyond storing the credentials
            // happens here and the observer is never called. Init then happens on the first login
            // through initSdkInternal.
            isDelayInit = bundle.getBoolean("IS_DELAY_INIT", false);
        }
        if (!isDelayInit) {
            if (ProcessUtils.isMainProcess()) {
                Log.i(TAG, "initSdk inMainProcess");
                // If the bridge already reports init, the observer is told at once with error code
                // 0 instead of initializing a second time.
                if (!mBase.hasInit()) {
                    mBase.initBridge(ApplicationUtils.getApplication());
                    mBase.initWithInterception(context, cpAppID, cpAppKey, obsv);
                } else {
                    GPSDKInitResult gpsdkInitResult = new GPSDKInitResult();
                    gpsdkInitResult.mInitErrCode = 0;
                    obsv.onInitFinish(gpsdkInitResult);
                }
            } else {
                Log.i(TAG, "initSdk notInMainProcess");
            }
        } else {
            Log.i(TAG, "initSdk delay");
        }

    }

    /**
     * Runs the same main-process init as initSdk but without the IS_DELAY_INIT check. Login calls
     * it with the credentials held in Config.
     */
    private void initSdkInternal(Context context, String cpAppID, String cpAppKey, final IGPSDKInitObsv obsv) {
            if (ProcessUtils.isMainProcess()) {
                Log.i(TAG, "initSdkInternal inMainProcess");
                if (!mBase.hasInit()) {
                    mBase.initBridge(ApplicationUtils.getApplication());
                    mBase.initWithInterception(context, cpAppID, cpAppKey, obsv);
                } else {
                    GPSDKInitResult gpsdkInitResult = new GPSDKInitResult();
                    gpsdkInitResult.mInitErrCode = 0;
                    obsv.onInitFinish(gpsdkInitResult);
                }
            } else {
                Log.i(TAG, "initSdkInternal notInMainProcess");
            }

    }

    @Override
    public boolean isLogin() {
        boolean isLogin;
        if (ProcessUtils.isMainProcess()) {
            Log.i(TAG, "isLogin inMainProcess");
            isLogin = mBase.isLogin();
        } else {
            Log.i(TAG, "isLogin notInMainProcess");
            // Non-main processes always report not logged in.
            isLogin = false;
        }
        return isLogin;
    }

    @Override
    public String getLoginToken() {
        String loginToken;
        if (ProcessUtils.isMainProcess()) {
            Log.i(TAG, "getLoginToken inMainProcess");
            loginToken =  mBase.getLoginToken();
        } else {
            Log.i(TAG, "getLoginToken notInMainProcess");
            loginToken = "";
        }
        return loginToken;
    }

    @Override
    public String getLoginUin() {
        String loginUin;
        if (ProcessUtils.isMainProcess()) {
            Log.i(TAG, "getLoginUin inMainProcess");
            loginUin = mBase.getLoginUin();
        } else {
            Log.i(TAG, "getLoginUin notInMainProcess");
            loginUin = "";
        }
        return loginUin;
    }

    @Override
    public void logout() {
        if (ProcessUtils.isMainProcess()) {
            Log.i(TAG, "logout inMainProcess");
            mBase.logout();
        } else {
            Log.i(TAG, "logout notInMainProcess");
        }
    }



    @Override
    public void login(final Context context, final IGPUserObsv obsv) {
        if (ProcessUtils.isMainProcess()) {
            Log.i(TAG, "login inMainProcess");
            // Runs on every attempt, including each retry, because retries re-enter this method.
            InstrumentationManager.checkInjectStatusAndRepair();


            // Wraps the caller's observer. A result with code 1 schedules the whole login again
            // after 2000 ms, with this wrapper as the new caller observer. This repeats as long as
            // code 1 keeps coming back. The first other code travels back through the chain of
            // wrappers to the original obsv.
            final IGPUserObsv igpUserObsv = new IGPUserObsv() {
                @Override
                public void onFinish(GPUserResult gpUserResult) {
                    if (gpUserResult.mErrCode == 1) {
                        Log.i(TAG, "login onFinish fail ");
                        final IGPUserObsv o = this;
                        sHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                login(context, o);
                            }
                        }, 2000);
                    } else {
                        obsv.onFinish(gpUserResult);
                    }
                }
            };
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    // Calls login when the bridge reports no session. Otherwise it calls reLogin
                    // against the current activity from ActivityLifeCycleHelper, ignoring the
                    // passed context.
                    if (!mBase.isLogin()) {
                        mBase.login(context, igpUserObsv);
                    } else {
                        mBase.reLogin(ActivityLifeCycleHelper.getCurrentActivity(), igpUserObsv);
                    }
                }
            };

            // An initialized bridge logs in synchronously on the calling thread; the other paths
            // defer the attempt through sHandler.
            if (mBase.hasInit()) {
                runnable.run();
            } else {
                // While init is still running, the full login is retried after 1000 ms with the
                // caller's original observer, so no new wrapper is added.
                if (mBase.isInitializing()) {
                    Log.i(TAG, "login: 初始化中，稍等一秒重试");
                    sHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            login(context, obsv);
                        }
                    }, 1000);
                } else {
                    // On init code 0 the login runnable runs 500 ms later. With any other code a
                    // result with mErrCode 1 goes to igpUserObsv, which therefore schedules
                    // another login in 2000 ms instead of reporting the failure to the caller.
                    initSdkInternal(context, Config.CP_APP_ID, Config.CP_APP_KEY, new IGPSDKInitObsv() {
                        @Override
                        public void onInitFinish(GPSDKInitResult gpsdkInitResult) {if (gpsdkInitResult.mInitErrCode == 0) {
                                sHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        runnable.run();
                                    }
                                }, 500);

                            } else {
                                GPUserResult gpUserResult = new GPUserResult();
                                gpUserResult.mErrCode = 1;
                                igpUserObsv.onFinish(gpUserResult);
                            }
                        }
                    });
                }
            }
        } else {
            Log.i(TAG, "login notInMainProcess");
        }
    }

    // 使用Activity来登录
    @Override
    public void login(final Activity context, final IGPUserObsv obsv) {
        if (ProcessUtils.isMainProcess()) {
            // Casting to Context selects the other overload, so this does not recurse. Outside the
            // main process the call is dropped without a log.
            login((Context) context, obsv);
        }
    }

    @Override
    public void reLogin(Context context, IGPUserObsv obsv) {
        if (ProcessUtils.isMainProcess()) {
            Log.i(TAG, "reLogin inMainProcess");
            Context cxt;
            // An Activity context is passed through unchanged; any other context is replaced by
            // the current activity from ActivityLifeCycleHelper.
            if (context instanceof Activity) {
                cxt = context;
            } else {
                cxt = ActivityLifeCycleHelper.getCurrentActivity();
            }

            mBase.reLogin(cxt, obsv);
        } else {
            Log.i(TAG, "reLogin notInMainProcess");
        }
    }

    @Override
    public void buy(GPSDKGamePayment payParam, IGPPayObsv obsv) {
        if (ProcessUtils.isMainProcess()) {
            // payParam is dereferenced for the log in both branches, so a null payParam throws
            // before any process decision takes effect.
            Log.i(TAG, "buy inMainProcess " + payParam.toString());
            InstrumentationManager.checkInjectStatusAndRepair();
            mBase.buyWithInterception(payParam, obsv);
        } else {
            Log.i(TAG, "buy notInMainProcess " + payParam.toString());
        }
    }

    @Override
    public void createPlayerInfo(GPSDKPlayerInfo gpsdkPlayerInfo, IGPUploadPlayerInfoObsv obsv) {
        if (ProcessUtils.isMainProcess()) {
            Log.i(TAG, "createPlayerInfo inMainProcess " + gpsdkPlayerInfo.toString());
            // Type 102 is set before delegating, so created players get the same defaults and
            // injection repair as uploads.
            gpsdkPlayerInfo.mType = 102;
            uploadPlayerInfo(gpsdkPlayerInfo, obsv);
        } else {
            Log.i(TAG, "createPlayerInfo notInMainProcess " + gpsdkPlayerInfo.toString());
        }
    }

    @Override
    public void uploadPlayerInfo(GPSDKPlayerInfo gpsdkPlayerInfo, IGPUploadPlayerInfoObsv obsv) {
        if (ProcessUtils.isMainProcess()) {
            Log.i(TAG, "uploadPlayerInfo inMainProcess " + gpsdkPlayerInfo.toString());
            //为空时填默认值
            if (TextUtils.isEmpty(gpsdkPlayerInfo.mPlayerId)) {
                gpsdkPlayerInfo.mPlayerId = "1";
            }
            if (TextUtils.isEmpty(gpsdkPlayerInfo.mPlayerNickName)) {
                gpsdkPlayerInfo.mPlayerNickName = "unknown";
            }
            if (TextUtils.isEmpty(gpsdkPlayerInfo.mServerId)) {
                gpsdkPlayerInfo.mServerId = "1";
            }
            if (TextUtils.isEmpty(gpsdkPlayerInfo.mServerName)) {
                gpsdkPlayerInfo.mServerName = "1服";
            }
            if (TextUtils.isEmpty(gpsdkPlayerInfo.mGameLevel)) {
                gpsdkPlayerInfo.mGameLevel = "1";
            }
            if (TextUtils.isEmpty(gpsdkPlayerInfo.mGameVipLevel)) {
                gpsdkPlayerInfo.mGameVipLevel = "1";
            }
            if (TextUtils.isEmpty(gpsdkPlayerInfo.mPartyName)) {
                // This only turns a null party name into "", since an empty one is already "".
                gpsdkPlayerInfo.mPartyName = "";
            }
            InstrumentationManager.checkInjectStatusAndRepair();
            // Defaults are applied in place on the caller's object before it is handed to the
            // bridge, so the caller sees the filled values afterwards.
            mBase.uploadPlayerInfoWithInterception(gpsdkPlayerInfo, obsv);
        } else {
            Log.i(TAG, "uploadPlayerInfo notInMainProcess " + gpsdkPlayerInfo.toString());
        }
    }


    @Override
    public String getAccountName() {
        String accountName;
        if (ProcessUtils.isMainProcess()) {
            Log.i(TAG, "getAccountName inMainProcess");
            accountName =  mBase.getAccountName();
        } else {
            Log.i(TAG, "getAccountName notInMainProcess");
            // Non-main processes get an empty account name without touching the bridge.
            accountName = "";
        }
        return accountName;
    }

    @Override
    public void exit(IGPExitObsv obsv) {
        if (ProcessUtils.isMainProcess()) {
            Log.i(TAG, "exit inMainProcess");
            InstrumentationManager.checkInjectStatusAndRepair();
            // The repair check runs first, so the bridge's exit flow starts with the injection
            // restored.
            mBase.exit(obsv);
        } else {
            Log.i(TAG, "exit notInMainProcess");
        }
    }

    @Override
    public void setSDKInnerEventObserver(IGPSDKInnerEventObserver innerEventObserver) {
        if (ProcessUtils.isMainProcess()) {
            Log.i(TAG, "setSDKInnerEventObserver inMainProcess");
            // The observer is only registered in the main process; elsewhere it is dropped after
            // the log.
            mBase.setSDKInnerEventObserver(innerEventObserver);
        } else {
            Log.i(TAG, "setSDKInnerEventObserver notInMainProcess");
        }
    }

    @Override
    public void configure(int config) {
        if (ProcessUtils.isMainProcess()) {
            Log.i(TAG, "configure inMainProcess");
            // The int is passed to the bridge unchanged; nothing here checks its range.
            mBase.configure(config);
        } else {
            Log.i(TAG, "configure notInMainProcess");
        }
    }

    @Override
    public String getChannelName() {
        String channelName;
        if (ProcessUtils.isMainProcess()) {
            Log.i(TAG, "getChannelName inMainProcess");
            // "guopan" remains when no metadata bundle is available, it lacks GP_CHANNEL_NAME, or
            // reading it throws.
            channelName = "guopan";
            try {
                Bundle bundle = ManifestUtils.getManifestMetaData();
                if (bundle != null) {
                    channelName = bundle.getString("GP_CHANNEL_NAME", channelName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "getChannelName notInMainProcess");
            // Non-main processes get "" rather than the "guopan" fallback used in the main
            // process.
            channelName = "";
        }
        return channelName;
    }
}
