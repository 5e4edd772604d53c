/*
 * Runs a third-party SDK behind a server round trip for each step and presents the result to the
 * game as IGPApi. initWithInterception first asks the server whether start-up is blocked and only
 * then calls initSdk. A third-party login goes through put3rdUserInfoInMap_simulateLogin and
 * loginSimulation, which store the server's gp_3rd_* identity in mDataMap. A purchase goes through
 * simulatePayment, which places a server order before handing off to buy or an H5 page. mDataMap,
 * mGpZUid and the last uploaded player info are shared state read by isLogin, uploadPlayerInfo and
 * simulatePayment, so these flows assume initBridge and a successful simulated login have already
 * run. Results reach the game through notify helpers that post to the main thread, and lifecycle
 * events of the main activity are forwarded to empty hooks for subclasses.
 */
package com.veltevio.sdk.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.veltevio.sdk.access.GPExitResult;
import com.veltevio.sdk.access.GPPayResult;
import com.veltevio.sdk.access.GPSDKGamePayment;
import com.veltevio.sdk.access.GPSDKInitResult;
import com.veltevio.sdk.access.GPSDKPlayerInfo;
import com.veltevio.sdk.access.GPUploadPlayerInfoResult;
import com.veltevio.sdk.access.GPUserResult;
import com.veltevio.sdk.access.IGPApi;
import com.veltevio.sdk.access.IGPExitObsv;
import com.veltevio.sdk.access.IGPPayObsv;
import com.veltevio.sdk.access.IGPSDKInitObsv;
import com.veltevio.sdk.access.IGPSDKInnerEventObserver;
import com.veltevio.sdk.access.IGPUploadPlayerInfoObsv;
import com.veltevio.sdk.access.IGPUserObsv;
import com.veltevio.sdk.config.CheckList;
import com.veltevio.sdk.config.Config;
import com.veltevio.sdk.dynamic.delegate.DelegateInstrumentation;
import com.veltevio.sdk.dynamic.delegate.InstrumentationManager;
import com.veltevio.sdk.https.GPServerRequest;
import com.veltevio.sdk.https.base.IProtoRequestListener;
import com.veltevio.sdk.util.ApplicationUtils;
import com.veltevio.sdk.util.DigitUtils;
import com.veltevio.sdk.util.JsonSpCenter;
import com.veltevio.sdk.util.LogTool;
import com.veltevio.sdk.util.MD5Helper;
import com.veltevio.sdk.util.ManifestUtils;
import com.veltevio.sdk.util.NetTimeUtils;
import com.veltevio.sdk.util.SPCenter;
import com.veltevio.sdk.util.StringUtils;
import com.veltevio.sdk.util.ToastUtils;
import com.veltevio.sdk.view.CommonDialog;
import com.veltevio.sdk.view.CommonDialogData;
import com.veltevio.sdk.view.H5PayActivity;
import com.veltevio.sdk.view.LoadingDialog;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 第三方sdk桥接基类
 * 提供服务端初始化、模拟登陆、模拟下单、角色信息上报, 并把主Activity的生命周期转发给子类
 */
public abstract class IBridgeApi implements IGPApi {
    public static final String TAG = "IBridgeApi";
    /**
     * Main-thread handler shared by all instances. The notify helpers, the init runnable, the
     * delayed dialog retries and the re-login after logout are all posted through it, so observers
     * and dialogs run on the UI thread.
     */
    protected static Handler sHandler = new Handler(Looper.getMainLooper());

    /**
     * 主Activity类名, 用于过滤生命周期回调
     */
    protected static String MAIN_ACTIVITY_NAME = "";

    /**
     * Records, per player id, whether a same-level report has already been counted as an enter in
     * this process. changeType sets an entry to true, and a successful login clears the current
     * player's entry so the next report counts again. The map is static, so it is shared by all
     * instances and is lost when the process restarts.
     */
    private static HashMap<String, Boolean> enterMap = new HashMap<>();
    /**
     * Holds the player id from the latest changeType call. The login wrapper uses it to reset that
     * player's enterMap entry.
     */
    private static String currentPlayerKey = "";
    public static final String SCREEN_PORTRAIT = "portrait";
    public static final String SCREEN_LANDSCAPE = "landscape";
    public static final String SCREEN_SENSOR = "sensor";

    public static final String META_KEY_GP_PID = "gp_pid";
    /**
     * 主activity的标识key
     */
    public static final String META_KEY_MAIN_ACTIVITY = "MAIN_ACTIVITY_NAME";
    /**
     * Manifest boolean flags that initBridge reads once. Both stay false when absent. In that case
     * an SDK-side account switch or logout falls back to the restart dialog, and when switching is
     * supported a logout is followed by an automatic re-login.
     */
    public static final String META_KEY_GP_IS_GAME_SUPPORT_SWITCH_ACCOUNT = "GP_GAME_SUPPORT_SWITCH_ACCOUNT";
    public static final String META_KEY_GP_IS_GAME_SUPPORT_AUTO_LOGIN_AFTER_LOGOUT = "GP_GAME_SUPPORT_AUTO_LOGIN_AFTER_LOGOUT";


    // 第三方登录相关字段
    public static final String KEY_MAP_3RD_USER_NAME = "3rd_username";
    /**
     * The 3rd_* keys hold the raw credentials from the third-party SDK.
     * put3rdUserInfoInMap_simulateLogin stores them, and this class reads them back only for
     * logging.
     */
    public static final String KEY_MAP_3RD_LOGIN_KEY = "3rd_loginkey";
    public static final String KEY_MAP_3RD_UIN = "3rd_uin";
    // 模拟登陆相关字段
    public static final String KEY_MAP_GP_3RD_USER_NAME = "gp_3rd_username";
    /**
     * The gp_3rd_* keys hold the identity returned by the simulated login. gp_3rd_uin is the value
     * that isLogin, getLoginUin, the player upload and the order request read. The zuid key is
     * read from the response into mGpZUid and is never stored in the map.
     */
    public static final String KEY_MAP_GP_3RD_LOGIN_KEY = "gp_3rd_loginkey";
    public static final String KEY_MAP_GP_3RD_UIN = "gp_3rd_uin";
    public static final String KEY_MAP_GP_3RD_ZUID = "gp_3rd_zuid";

    /**
     * Static context set by the first initBridge call. uploadPlayerInfo and loginSimulation pass
     * it to their server requests, so both rely on initBridge having run.
     */
    private static Context mContext;

    /**
     * Guards initBridge so that the lifecycle listener is registered and the manifest flags are
     * read only once per instance.
     */
    private boolean mIsInitBridge = false;

    /**
     * Registers the lifecycle forwarding and reads the two manifest flags on the first call only.
     * Later calls are ignored, even when they pass a different context. A null meta-data bundle
     * leaves both flags false.
     */
    public void initBridge(Context context){
        if(!mIsInitBridge){
            mContext = context;
            initLifeCycleListener();
            Bundle bundle = ManifestUtils.getManifestMetaData();
            if(bundle != null){
                isGameSupportSwitchAccount = bundle.getBoolean(META_KEY_GP_IS_GAME_SUPPORT_SWITCH_ACCOUNT, false);
                isGameSupportAutoLoginAfterLogout = bundle.getBoolean(META_KEY_GP_IS_GAME_SUPPORT_AUTO_LOGIN_AFTER_LOGOUT, false);
            }
            mIsInitBridge = true;
        }
    }

    // 第三方sdk的字段
    protected HashMap<String, Object> mDataMap = new HashMap<>();

    /**
     * Partner id. It is sent as partner_id in the init and upload requests and as 3rd_pid in the
     * simulated login. By default getThirdPartnerId also supplies it as partner_id for orders.
     */
    protected int gp_pid = 108;

    protected boolean isGameSupportSwitchAccount = false;
    protected boolean isGameSupportAutoLoginAfterLogout = false;

    // 是否被游戏调用logout
    protected boolean mIsInvokeLogout = false;
    /**
     * mHasInit becomes true only after initSdk reports code 0. mIsInitializing is set at the first
     * initSdk attempt and stays true through every retry until that success.
     */
    protected boolean mHasInit = false;
    protected boolean mIsInitializing = false;

    /**
     * Game listener for SDK-side switch and logout events. When it is null, those notifications
     * are dropped without error.
     */
    protected IGPSDKInnerEventObserver mIGPSDKInnerEventObserver;
    /**
     * Player info from the latest uploadPlayerInfo call. simulatePayment copies its non-empty
     * fields into every order.
     */
    protected GPSDKPlayerInfo mGPSDKPlayerInfo;

    /**
     * The game's own login observer, saved by login(Context, …). injectAfterNotifySDKLogoutSuccess
     * uses it to start a new login after an SDK logout.
     */
    protected IGPUserObsv mIBridgeUserObsv; // 游戏登陆回调

    // 模拟登陆成功后是否按切换账号通知游戏
    protected boolean isLoginSwitchLoginSuccess;

    /**
     * Comes from partner_order_res.data of an order response. It is overwritten only by responses
     * that carry data, so an older value survives otherwise.
     */
    protected String payJsonExt;  // 支付相关扩展信息

    // 第三方sdk是否sdk初始化成功
    protected boolean mIsInitThirdSdkSuccess = false;
    // 第三方sdk是否登陆成功
    protected boolean mIsThirdSdkLoginSuccess = false;
    // 第三方sdk是否充值成功
    protected boolean mIsThirdSdkBuySuccess = false;
    // 第三方sdk内部logout
    protected boolean mIsThirdSdkInnerLogout = false;

    /**
     * Set from gp_3rd_zuid in a successful simulated-login response when that field is present. It
     * is sent as zuid in player uploads and passed to the order request. A later login response
     * without the field leaves the earlier value in place.
     */
    protected String mGpZUid = "";
    /**
     * Notify URL from the last order response. setNotifyUrl ignores empty values, so an earlier
     * URL survives a response without one.
     */
    protected String mNotifyUrl = "";

    public boolean hasInit() {
        return mHasInit;
    }

    public boolean isInitializing() {
        return mIsInitializing;
    }


    /**
     * 初始化入口的包装: 先请求服务端初始化, 未被拦截时再初始化第三方sdk
     *
     * @param context     环境
     * @param appid       appid
     * @param appkey      appkey
     * @param obsv        初始化回调
     */
    public void initWithInterception(final Context context, final String appid, final String appkey,
                                    final IGPSDKInitObsv obsv) {

        // 初始化sdk 逻辑, 失败时重试
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // This runnable always runs on the main thread because it is only posted through
                // sHandler. On a nonzero code, initSdk is called again with this same inner
                // observer and no delay. The game's obsv therefore receives only the successful
                // result, once some attempt returns 0.
                Log.i(TAG, "init current activity: " + getActivity().getClass().getName());
                mIsInitializing = true;
                initSdk(context, appid, appkey, new IGPSDKInitObsv() {
                    @Override
                    public void onInitFinish(GPSDKInitResult initResult) {
                        if (initResult.mInitErrCode == 0) {
                            mHasInit = true;
                            mIsInitializing = false;
                            obsv.onInitFinish(initResult);
                        } else {
                            mIsInitializing = true;
                            initSdk(context, appid, appkey, this);
                        }
                    }
                });
            }
        };


        // Server-side gate that runs before the third-party SDK is touched. Start-up stops only
        // when the response parses with result 200, cmd 1005 and intercept 1. Every other outcome
        // posts the runnable and initializes normally: a different result or cmd, a parse error, a
        // server failure or a network exception.
        GPServerRequest.initRequest(context, gp_pid, new IProtoRequestListener() {
            @Override
            public void onSuccess(int key, Object response) {
                Log.i(TAG, "初始化回调拉");
                try {
                    if (CheckList.isLogOpen) {
                        Log.i(TAG, "init res json: \n" + response);
                    }
                    JSONObject rootObject = new JSONObject((String) response);
                    JSONObject innerObject = rootObject.getJSONObject("function_res");
                    if (innerObject.getInt("result") == 200 && innerObject.getInt("cmd") == 1005) {
                        Log.i(TAG, "初始化成功");
                        JSONObject initRes = innerObject.getJSONObject("init_res");
                        // An intercept value of 1 blocks initialization for this launch: initSdk
                        // is never called and obsv never fires. A missing intercept field makes
                        // getInt throw, and the catch below then starts a normal initialization.
                        if(initRes.getInt("intercept") == 1){
                            // A missing intercept_type keeps 0, which shows the blocking message
                            // dialog. Any other value shows a loading dialog instead.
                            int type = 0; // 0 是显示弹框并退出游戏, 其他显示加载框
                            if (initRes.has("intercept_type")) {
                                type = initRes.getInt("intercept_type");
                            }
                            if (type == 0) {
                                final String msg = initRes.getString("msg");
                                sHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        CommonDialogData data = new CommonDialogData();
                                        data.isSingleBtn = true;
                                        data.positiveBtnString = "确定";
                                        data.content = msg;
                                        // The single button moves the app to the home screen and
                                        // then ends the process with System.exit. The intent needs
                                        // FLAG_ACTIVITY_NEW_TASK because it is started from the
                                        // application context rather than an activity.
                                        data.positiveBtnListener = new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(Intent.ACTION_MAIN);
                                                intent.addCategory(Intent.CATEGORY_HOME);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                ApplicationUtils.getApplication().startActivity(intent);
                                                System.exit(0);
                                            }
                                        };
                                        CommonDialog dialog = new CommonDialog();
                                        dialog.show(getActivity(), data);
                                    }
                                });
                            } else {
                                sHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        new LoadingDialog().show("初始化中…");
                                    }
                                });
                            }
                        } else {
                            // Not intercepted: the third-party initialization starts on the main
                            // thread.
                            sHandler.post(runnable);
                        }
                        // ip_res is handled after the intercept branch, so it applies both to
                        // blocked and to normal starts. The field may be absent. A toast value of
                        // 1 shows the address to the user.
                        JSONObject ipRes = initRes.optJSONObject("ip_res");
                        if (null != ipRes) {
                            String ip = ipRes.optString("ip");
                            boolean toast = (ipRes.optInt("toast", 0) == 1);
                            Log.i("check_ip", "my game ip is: " + ip);
                            if (toast) {
                                ToastUtils.show("游戏初始化中：" + ip);
                            }
                        }
                    }else {
                        Log.i(TAG, "初始化失败");
                        sHandler.post(runnable);
                    }
                } catch (Exception e) {
                    // Parse errors, such as a missing function_res or init_res object, fall back
                    // to a normal initialization rather than blocking the game.
                    Log.i(TAG, "初始化失败");
                    sHandler.post(runnable);
                }
            }

            @Override
            public void onFailure(int key, Object response) {
                Log.i(TAG, "初始化失败");
                // Server failures and network exceptions also start initialization, so an
                // unreachable server never holds the game at start-up.
                sHandler.post(runnable);
            }

            @Override
            public void onNetException() {
                Log.i(TAG, "初始化失败");
                sHandler.post(runnable);
            }
        });
    }

    /**
     * 监听Activity生命周期, 只把主Activity的回调转发给子类
     */
    protected void initLifeCycleListener() {
        // MAIN_ACTIVITY_NAME comes from manifest meta-data and is matched, ignoring case, against
        // each activity's canonical class name. When the entry is missing or empty, none of the
        // lifecycle hooks below are ever called.
        Bundle bundle = ManifestUtils.getManifestMetaData();
        if (bundle != null) {
            MAIN_ACTIVITY_NAME = bundle.getString(META_KEY_MAIN_ACTIVITY);
            if (StringUtils.isEmpty(MAIN_ACTIVITY_NAME)) {
                MAIN_ACTIVITY_NAME = "";
            }
        }
        // InstrumentationManager delivers these callbacks for every activity. Each callback logs,
        // then forwards to the same-named hook only when the activity class matches
        // MAIN_ACTIVITY_NAME.
        InstrumentationManager.addActivityLifeCycleCallbacks(new DelegateInstrumentation.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.i(TAG, "onActivityCreated: " + activity.getClass().getName());
                if (!StringUtils.isEmpty(MAIN_ACTIVITY_NAME) && MAIN_ACTIVITY_NAME.equalsIgnoreCase(activity.getClass().getCanonicalName())) {
                    onCreate(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.i(TAG, "onActivityStarted: " + activity.getClass().getName());
                if (!StringUtils.isEmpty(MAIN_ACTIVITY_NAME) && MAIN_ACTIVITY_NAME.equalsIgnoreCase(activity.getClass().getCanonicalName())) {
                    onStart(activity);
                }
            }

            @Override
            public void onActivityRestarted(Activity activity) {
                Log.i(TAG, "onActivityRestarted: " + activity.getClass().getName());
                if (!StringUtils.isEmpty(MAIN_ACTIVITY_NAME) && MAIN_ACTIVITY_NAME.equalsIgnoreCase(activity.getClass().getCanonicalName())) {
                    onRestart(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.i(TAG, "onActivityResumed: " + activity.getClass().getName());
                if (!StringUtils.isEmpty(MAIN_ACTIVITY_NAME) && MAIN_ACTIVITY_NAME.equalsIgnoreCase(activity.getClass().getCanonicalName())) {
                    onResume(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.i(TAG, "onActivityPaused: " + activity.getClass().getName());
                if (!StringUtils.isEmpty(MAIN_ACTIVITY_NAME) && MAIN_ACTIVITY_NAME.equalsIgnoreCase(activity.getClass().getCanonicalName())) {
                    onPause(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.i(TAG, "onActivityStopped: " + activity.getClass().getName());
                if (!StringUtils.isEmpty(MAIN_ACTIVITY_NAME) && MAIN_ACTIVITY_NAME.equalsIgnoreCase(activity.getClass().getCanonicalName())) {
                    onStop(activity);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.i(TAG, "onActivityDestroyed: " + activity.getClass().getName());
                if (!StringUtils.isEmpty(MAIN_ACTIVITY_NAME) && MAIN_ACTIVITY_NAME.equalsIgnoreCase(activity.getClass().getCanonicalName())) {
                    onDestroy(activity);
                }
            }

            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                Log.i(TAG, "onActivityResult: " + activity.getClass().getName());
                if (!StringUtils.isEmpty(MAIN_ACTIVITY_NAME) && MAIN_ACTIVITY_NAME.equalsIgnoreCase(activity.getClass().getCanonicalName())) {
                    IBridgeApi.this.onActivityResult(activity, requestCode, resultCode, data);
                }
            }

            @Override
            public void onNewIntent(Activity activity, Intent intent) {
                Log.i(TAG, "onNewIntent: " + activity.getClass().getName());
                if (!StringUtils.isEmpty(MAIN_ACTIVITY_NAME) && MAIN_ACTIVITY_NAME.equalsIgnoreCase(activity.getClass().getCanonicalName())) {
                    // Both onNewIntent overloads are called in turn, the deprecated
                    // single-argument one first, so a subclass can override either of them.
                    IBridgeApi.this.onNewIntent(activity);
                    IBridgeApi.this.onNewIntent(activity, intent);
                }
            }
        });
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * Returns the current activity as tracked by ActivityLifeCycleHelper. It is read anew on every
     * call, so delayed or posted work uses whichever activity is current when it runs.
     */
    protected Activity getActivity() {
        return ActivityLifeCycleHelper.getCurrentActivity();
    }

    @Override
    public void configure(int configParam) {
        Log.i(TAG, "invoke configure");
        // nothing need to do
    }

    /**
     * Prefers the server-issued user name. Otherwise it derives a name from the first 12
     * characters of MD5Helper.encode applied to the uin. Any exception, including an encoded value
     * shorter than 12 characters, makes it return an empty string.
     */
    @Override
    public String getAccountName() {
        Log.i(TAG, "invoke getAccountName");
        try {
            String accountName;
            if (!TextUtils.isEmpty(getMapData(KEY_MAP_GP_3RD_USER_NAME))) {
                accountName = getMapData(KEY_MAP_GP_3RD_USER_NAME);
            } else {
                accountName = MD5Helper.encode(getLoginUin()).substring(0, 12);
            }
            return accountName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the server-issued login key. Before a successful simulated login, or after the map
     * has been cleared, it returns an empty string.
     */
    @Override
    public String getLoginToken() {
        Log.i(TAG, "invoke getLoginToken");
        if (getMapData(KEY_MAP_GP_3RD_LOGIN_KEY) != null) {
            return ((String) mDataMap.get(KEY_MAP_GP_3RD_LOGIN_KEY));
        }
        return "";
    }

    /**
     * Returns the server-issued uin stored as gp_3rd_uin, or an empty string. The raw third-party
     * uid stored under 3rd_uin is never returned here.
     */
    @Override
    public String getLoginUin() {
        Log.i(TAG, "invoke getLoginUin");
        if (getMapData(KEY_MAP_GP_3RD_UIN) != null) {
            return ((String) mDataMap.get(KEY_MAP_GP_3RD_UIN));
        }
        return "";
    }

    @Override
    public String getVersion() {
        Log.i(TAG, "invoke getVersion");
        return "3.0.0";
    }

    /**
     * Logged in means gp_3rd_uin is present and non-empty. Only a successful loginSimulation
     * stores that value; logout, and an SDK logout while switching is supported, clear it.
     */
    @Override
    public boolean isLogin() {
        Log.i(TAG, "invoke isLogin");
        Log.i(TAG, "isLogin " + String.valueOf(getMapData(KEY_MAP_GP_3RD_UIN) != null &&
                !StringUtils.isEmpty(getMapData(KEY_MAP_GP_3RD_UIN))));
        return getMapData(KEY_MAP_GP_3RD_UIN) != null &&
                !StringUtils.isEmpty(getMapData(KEY_MAP_GP_3RD_UIN));
    }

    /**
     * Saves the game's observer for a later re-login and resolves an activity from the context, or
     * uses the current one when the context is not an activity. It then calls login again with
     * that activity and a wrapping observer.
     */
    @Override
    public void login(Context context, final IGPUserObsv obsv) {
        mIBridgeUserObsv = obsv;
        Activity activity;
        if (context instanceof Activity) {
            activity = (Activity) context;
            Log.i(TAG, "login current activity: " + activity.getClass().getName());
        } else {
            activity = getActivity();
            Log.i(TAG, "login current activity: " + activity.getClass().getName());
        }
        login(activity, new IGPUserObsv() {
            @Override
            public void onFinish(GPUserResult result) {
                // On error code 0, the current player's enterMap entry is reset. The next
                // same-level upload after a login is then typed 100 again by changeType instead of
                // -1.
                if (result.mErrCode == 0) {
                    enterMap.put(currentPlayerKey, false);
                }
                obsv.onFinish(result);
            }
        });
    }

    /**
     * Clears every 3rd_* and gp_3rd_* entry, so isLogin turns false and getLoginUin returns empty.
     * mGpZUid and the cached player info are not reset here. mIsInvokeLogout records that the game
     * asked for the logout; this class only sets it.
     */
    @Override
    public void logout() {
        Log.i(TAG, "invoke logout");
        mIsInvokeLogout = true;
        mDataMap.clear();
    }

    @Override
    public void setLogOpen(boolean logOpen) {
        Log.i(TAG, "invoke setLogOpen");
        LogTool.setLogOn(logOpen);
    }

    /**
     * Chooses a report type per player id. The first time an id is seen (no cached create time),
     * it stores NetTimeUtils.getTime divided by 1000 and the level, and gives 102. Later reports
     * give 101 when the level differs from the cached one. With the same level, they give 100 once
     * since process start or the last successful login, and -1 after that. Example on a fresh
     * install: levels 1, 1 give 102 then -1; after a login, 1 gives 100; then 2 gives 101.
     */
    protected void changeType(GPSDKPlayerInfo gpsdkPlayerInfo) {
        final String key = gpsdkPlayerInfo.mPlayerId;
        currentPlayerKey = key;
        if (!JsonSpCenter.getInstance().contains(key + "_create_time")) {
            Log.i(TAG, "do not hit cache");
            JsonSpCenter.getInstance().putLong(key + "_create_time", NetTimeUtils.getTime() / 1000);
            JsonSpCenter.getInstance().putString(key + "_level", gpsdkPlayerInfo.mGameLevel);
            gpsdkPlayerInfo.mType = 102;
            enterMap.put(key, true);
        } else {
            Log.i(TAG, "hit cache " + JsonSpCenter.getInstance().getLong(key + "_create_time"));
            String historyLevel = JsonSpCenter.getInstance().getString(key + "_level");
            if (!historyLevel.equals(gpsdkPlayerInfo.mGameLevel)) {
                gpsdkPlayerInfo.mType = 101;
            } else {
                if (enterMap.containsKey(key) && enterMap.get(key)) {
                    gpsdkPlayerInfo.mType = -1;
                } else {
                    enterMap.put(key, true);
                    gpsdkPlayerInfo.mType = 100;
                }
            }
            // The level is written back on every cached path, so the next report compares against
            // this one.
            JsonSpCenter.getInstance().putString(key + "_level", gpsdkPlayerInfo.mGameLevel);
        }
    }

    /**
     * Handles the game's upload request. The info is typed by changeType and sent only when logged
     * in. The observer gets 0 as soon as the upload has been started, without waiting for the
     * server. When not logged in, it gets 1 and nothing is sent.
     */
    public void uploadPlayerInfoWithInterception(final GPSDKPlayerInfo gpsdkPlayerInfo, final IGPUploadPlayerInfoObsv iGuoPanPushRoleInfoObsv) {
        if (isLogin()) {
            changeType(gpsdkPlayerInfo);
            uploadPlayerInfo(gpsdkPlayerInfo, iGuoPanPushRoleInfoObsv);
            notifyGuopanUploadInfoObsv(iGuoPanPushRoleInfoObsv, 0);
        } else {
            notifyGuopanUploadInfoObsv(iGuoPanPushRoleInfoObsv, 1);
            Log.i(TAG, "uploadPlayerInfoWithInterception : have not login");
        }

    }

    /**
     * Returns the cached create time for the player id, first storing the current time divided by
     * 1000 if none exists. It uses the same key as changeType, so whichever runs first fixes the
     * value.
     */
    protected long getRoleCreateTime(GPSDKPlayerInfo gpsdkPlayerInfo) {
        Log.i(TAG, "invoke getRoleCreateTime");
        if (!JsonSpCenter.getInstance().contains(gpsdkPlayerInfo.mPlayerId + "_create_time")) {
            Log.i(TAG, "do not hit cache");
            JsonSpCenter.getInstance().putLong(gpsdkPlayerInfo.mPlayerId + "_create_time", NetTimeUtils.getTime() / 1000);
        } else {
            Log.i(TAG, "hit cache " + JsonSpCenter.getInstance().getLong(gpsdkPlayerInfo.mPlayerId + "_create_time"));
        }
        return JsonSpCenter.getInstance().getLong(gpsdkPlayerInfo.mPlayerId + "_create_time");
    }

    /**
     * Sends player info only when at least one of the five fields differs from the last
     * successfully uploaded values kept in SPCenter; each stored value defaults to "-1". The cache
     * is written only on result 200, so a failed upload is sent again on the next call with the
     * same data. The obsv argument is not notified here.
     */
    @Override
    public void uploadPlayerInfo(final GPSDKPlayerInfo gpsdkPlayerInfo, final IGPUploadPlayerInfoObsv obsv) {
        Log.i(TAG, "uploadPlayerInfo");
        // Recorded before the duplicate check, so simulatePayment uses the latest info even when
        // the upload itself is skipped.
        mGPSDKPlayerInfo = gpsdkPlayerInfo;
        // 记录历史数据 避免重复上报
        GPSDKPlayerInfo historyGPSDKPlayerInfo = new GPSDKPlayerInfo();
        historyGPSDKPlayerInfo.mGameLevel = SPCenter.getString("SP_PLAYER_LEVEL", "-1");
        historyGPSDKPlayerInfo.mPlayerId = SPCenter.getString("SP_PLAYER_ID", "-1");
        historyGPSDKPlayerInfo.mPlayerNickName = SPCenter.getString("SP_PLAYER_NICKNAME", "-1");
        historyGPSDKPlayerInfo.mServerId = SPCenter.getString("SP_SERVER_ID", "-1");
        historyGPSDKPlayerInfo.mServerName = SPCenter.getString("SP_SERVER_NAME", "-1");
        if (!gpsdkPlayerInfo.mGameLevel.equals(historyGPSDKPlayerInfo.mGameLevel)
                || !gpsdkPlayerInfo.mPlayerId.equals(historyGPSDKPlayerInfo.mPlayerId)
                || !gpsdkPlayerInfo.mPlayerNickName.equals(historyGPSDKPlayerInfo.mPlayerNickName)
                || !gpsdkPlayerInfo.mServerId.equals(historyGPSDKPlayerInfo.mServerId)
                || !gpsdkPlayerInfo.mServerName.equals(historyGPSDKPlayerInfo.mServerName)) {
            try {
                final JSONObject params = new JSONObject();
                params.put("partner_id", gp_pid);
                params.put("appid", Config.CP_APP_ID);
                params.put("game_uin", mDataMap.get("gp_3rd_uin"));
                params.put("zuid", mGpZUid);
                JSONObject playerObject = new JSONObject();
                playerObject.put("player_id", gpsdkPlayerInfo.mPlayerId);
                playerObject.put("player_nickname", gpsdkPlayerInfo.mPlayerNickName);
                playerObject.put("player_level", gpsdkPlayerInfo.mGameLevel);
                playerObject.put("server_id", gpsdkPlayerInfo.mServerId);
                playerObject.put("server_name", gpsdkPlayerInfo.mServerName);
                params.put("player_info", playerObject);
                // The body is the JSON text encoded as UTF-8. Exceptions thrown while building it
                // reach the outer catch, which only prints the stack trace.
                GPServerRequest.uploadPlayerInfoRequest(mContext, gp_pid, params.toString().getBytes("utf-8"), new IProtoRequestListener() {
                    @Override
                    public void onSuccess(int key, Object response) {
                        Log.i(TAG, "上报角色信息回调拉");
                        try {
                            if (CheckList.isLogOpen) {
                                Log.i(TAG, "upload res json: \n" + response);
                            }
                            JSONObject rootObject = new JSONObject((String) response);
                            JSONObject innerObject = rootObject.getJSONObject("function_res");
                            if (innerObject.getInt("result") == 200) {
                                Log.i(TAG, "上报成功");
                                // The cache is updated only after the server accepts the report.
                                // That is what makes an identical repeat skip the request.
                                SPCenter.putString("SP_PLAYER_LEVEL", gpsdkPlayerInfo.mGameLevel);
                                SPCenter.putString("SP_PLAYER_ID", gpsdkPlayerInfo.mPlayerId);
                                SPCenter.putString("SP_PLAYER_NICKNAME", gpsdkPlayerInfo.mPlayerNickName);
                                SPCenter.putString("SP_SERVER_ID", gpsdkPlayerInfo.mServerId);
                                SPCenter.putString("SP_SERVER_NAME", gpsdkPlayerInfo.mServerName);
                            } else {
                                Log.i(TAG, "上报失败");
                            }
                        } catch (Exception e) {
                            Log.i(TAG, "上报失败");
                        }
                    }

                    @Override
                    public void onFailure(int key, Object response) {
                        Log.i(TAG, "上报失败");
                    }

                    @Override
                    public void onNetException() {
                        Log.i(TAG, "上报失败");

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    @Deprecated
    public void createPlayerInfo(GPSDKPlayerInfo gpsdkPlayerInfo, IGPUploadPlayerInfoObsv obsv) {
        Log.i(TAG, "createPlayerInfo");
        //nothing need to do
    }

    @Override
    public void setSDKInnerEventObserver(IGPSDKInnerEventObserver innerEventObserver) {
        mIGPSDKInnerEventObserver = innerEventObserver;
    }

    /**
     * onLoginSimulationNotifySuccess calls this when isLoginSwitchLoginSuccess is set. The work is
     * posted to the main thread. If the game declared switch support, its observer is told;
     * otherwise a non-cancelable dialog asks for a restart, and its button ends the process. With
     * switch support but a null observer, nothing happens.
     */
    protected void notifySDKSwitchAccountSuccess() {
        Log.i(TAG, "notifySDKSwitchAccount");
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                // 第三方sdk切换账号
                if (isGameSupportSwitchAccount) {
                    // 通知游戏 切换账号
                    if (mIGPSDKInnerEventObserver != null) {
                        Log.i(TAG, "notifySDKSwitchAccountSuccess");
                        mIGPSDKInnerEventObserver.onSdkSwitchAccount();
                    }
                } else {
                    Log.i(TAG, "showGameLogoutDialog");
                    showGameLogoutDialog("您切换了账号,请退出游戏,再重启游戏。");
                }
            }
        });
    }

    /**
     * Unlike the switch notification, this runs on the caller's thread. With switch support it
     * clears the login map, tells the game's observer and may schedule a re-login. Without switch
     * support it shows the restart dialog and leaves the map as it is.
     */
    protected void notifySDKLogoutSuccess() {
        Log.i(TAG, "notifySDKLogout");
        if (isGameSupportSwitchAccount) {
            mDataMap.clear();
            // 通知游戏 登出
            if (mIGPSDKInnerEventObserver != null) {
                Log.i(TAG, "notifySDKLogoutSuccess");
                mIGPSDKInnerEventObserver.onSdkLogout();
            }
            injectAfterNotifySDKLogoutSuccess();
        } else {
            Log.i(TAG, "showGameLogoutDialog");
            showGameLogoutDialog();
        }
    }

    protected void injectAfterNotifySDKLogoutSuccess() {
        Log.i(TAG, "injectAfterNotifySDKLogoutSuccess: " + isGameSupportAutoLoginAfterLogout + ", " + (mIBridgeUserObsv != null));
        // 如果游戏支持登出后自动登录 则不需要再次调用login
        if (!isGameSupportAutoLoginAfterLogout && mIBridgeUserObsv != null) {
            sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    login(getActivity(), mIBridgeUserObsv);
                }
            }, 300);
        }
    }

    /**
     * Only the error code is set; every other GPUserResult field keeps its default.
     */
    protected GPUserResult makeGPUserResult(int code) {
        GPUserResult userResult = new GPUserResult();
        userResult.mErrCode = code;
        return userResult;
    }

    /**
     * Shows a non-cancelable confirm dialog on the current activity. Confirming goes through
     * onClickExitPositiveButton, which reports 1 unless a subclass overrides it. Cancelling
     * reports 7. Both results are posted to the main thread.
     */
    @Override
    public void exit(final IGPExitObsv obsv) {
        Log.i(TAG, "exit");

        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle("提示")
                .setMessage("退出游戏?")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onClickExitPositiveButton(obsv);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        notifyGuopanExitObsv(obsv, 7);
                    }
                })
                .setCancelable(false)
                .create();
        alertDialog.show();
    }

    public void onClickExitPositiveButton(IGPExitObsv obsv) {
        // 通知游戏退出
        notifyGuopanExitObsv(obsv, 1);
    }

    /**
     * If the current activity is finishing, the check is repeated every second until getActivity
     * returns one that is not. The dialog therefore lands on the next live activity rather than on
     * one being torn down.
     */
    protected void showGameLogoutDialog(final String msg) {
        if (!getActivity().isFinishing()) {
            showGameLogoutDialogSafe(msg);
        } else {
            sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!getActivity().isFinishing()) {
                        showGameLogoutDialogSafe(msg);
                    } else { // Activity 仍在结束中, 稍后重试
                        sHandler.postDelayed(this, 1000);
                    }
                }
            }, 1000);
        }
    }

    /**
     * The dialog is non-cancelable, so the button is the only way out, and it ends the process
     * through killGameSelf.
     */
    private void showGameLogoutDialogSafe(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle("提示")
                .setMessage(msg)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        killGameSelf();
                    }
                })
                .setCancelable(false)
                .create();
        alertDialog.show();
    }

    protected void showGameLogoutDialog() {
        this.showGameLogoutDialog("您已经注销了账号，请重新启动游戏");
    }

    /**
     * Starts the home screen from the current activity with a new-task flag, then ends the
     * process.
     */
    protected void killGameSelf() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public String getChannelName() {
        Log.i(TAG, "getChannelName");
        return "guopan";
    }

    // 是否取整
    public boolean isBuyMoneyInteger() {
        // A subclass returns true here to make simulatePayment round both the unit price and the
        // total up to whole units.
        return false;
    }

    /**
     * Exchanges the third-party uid, name and key for the server's own identity. The third-party
     * login is marked successful before the request is sent. The request carries the app version,
     * pid and credentials. extendInfo entries are added last, so a key that repeats one above
     * replaces it. Success here is result 0, not the 200 used by the other requests. Any other
     * result, exception or transport failure runs onLoginSimulationFail and reports 1.
     */
    protected void loginSimulation(String uid, String userName, String loginKey, final int pid, Map<String, String> extendInfo, final IGPUserObsv observer) {
        mIsThirdSdkLoginSuccess = true;
        try {
            if (CheckList.isLogOpen) {
                Log.i(TAG, KEY_MAP_3RD_USER_NAME + " = " + getMapData(KEY_MAP_3RD_USER_NAME));
                // The login key is always masked in logs. Names, uids and the pid are written only
                // when CheckList.isLogOpen is on.
                Log.i(TAG, "3rd_loginKey = ***");
                Log.i(TAG, KEY_MAP_3RD_UIN + " = " + getMapData(KEY_MAP_3RD_UIN));
                Log.i(TAG, "3rd_pid = " + pid);
            }

            final JSONObject params = new JSONObject();
            params.put("game_ver_name", ApplicationUtils.getAppVersionName(getContext()));
            params.put("game_ver_code", ApplicationUtils.getAppVersionCode(getContext()));
            params.put("3rd_pid", pid);
            params.put(KEY_MAP_3RD_UIN, uid);
            params.put(KEY_MAP_3RD_USER_NAME, userName);
            params.put(KEY_MAP_3RD_LOGIN_KEY, loginKey);

            if (extendInfo != null) {
                for (String key : extendInfo.keySet()) {
                    params.put(key, extendInfo.get(key));
                }
            }

            GPServerRequest.loginSimulationRequest(mContext, params.toString().getBytes("utf-8"),
                    new IProtoRequestListener() {
                        @Override
                        public void onSuccess(int key, Object response) {
                            Log.i(TAG, "模拟登陆回调啦");
                            try {
                                if (CheckList.isLogOpen) {
                                    Log.i(TAG, "loginResp json: \n" + response);
                                }
                                JSONObject rootObject = new JSONObject((String) response);
                                JSONObject innerObject = rootObject.getJSONObject("function_res");
                                if (innerObject.getInt("result") == 0) {
                                    JSONObject thirdLoginResObject = innerObject.getJSONObject("3rd_login_res");
                                    // getString throws when any of the three gp_3rd fields is
                                    // missing, and the catch then reports a failure. Only zuid is
                                    // optional.
                                    mDataMap.put(KEY_MAP_GP_3RD_LOGIN_KEY, thirdLoginResObject.getString(KEY_MAP_GP_3RD_LOGIN_KEY));
                                    mDataMap.put(KEY_MAP_GP_3RD_UIN, thirdLoginResObject.getString(KEY_MAP_GP_3RD_UIN));
                                    mDataMap.put(KEY_MAP_GP_3RD_USER_NAME, thirdLoginResObject.getString(KEY_MAP_GP_3RD_USER_NAME));
                                    if (thirdLoginResObject.has(KEY_MAP_GP_3RD_ZUID)) { // 支付时需要用zuid
                                        mGpZUid = thirdLoginResObject.getString(KEY_MAP_GP_3RD_ZUID);
                                    }
                                    if (CheckList.isLogOpen) {
                                        Log.i(TAG, KEY_MAP_GP_3RD_USER_NAME + " = " + mDataMap.get(KEY_MAP_GP_3RD_USER_NAME));
                                        Log.i(TAG, "gp_3rd_loginKey = ***");
                                        Log.i(TAG, KEY_MAP_GP_3RD_UIN + " = " + mDataMap.get(KEY_MAP_GP_3RD_UIN));
                                    }
                                    // The subclass hook runs before the game is notified, so it
                                    // can finish its own setup first. An exception from the hook
                                    // is caught below and reported as failure 1, although the map
                                    // entries have already been stored.
                                    onLoginSimulationSuccess(thirdLoginResObject);
                                    onLoginSimulationNotifySuccess(observer);
                                } else {
                                    onLoginSimulationFail();
                                    Log.i(TAG, "模拟登陆失败 result = " + innerObject.toString());
                                    if (CheckList.isLogOpen) {
                                        ToastUtils.show("模拟登陆错误码:" + innerObject.getInt("result"));
                                    }
                                    notifyGuopanUserObsv(observer, 1);
                                }
                            } catch (Exception e) {
                                Log.i(TAG, "模拟登陆失败1" + e);
                                onLoginSimulationFail();
                                notifyGuopanUserObsv(observer, 1);
                            }
                        }

                        @Override
                        public void onFailure(int key, Object response) {
                            onLoginSimulationFail();
                            notifyGuopanUserObsv(observer, 1);
                            Log.i(TAG, "模拟登陆失败 on failure");
                        }

                        @Override
                        public void onNetException() {
                            onLoginSimulationFail();
                            notifyGuopanUserObsv(observer, 1);
                            Log.i(TAG, "模拟登陆失败 on net exception");
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "模拟登陆失败2" + e);
            onLoginSimulationFail();
            notifyGuopanUserObsv(observer, 1);
        }
    }

    /**
     * Hook for subclasses to read extra fields from the server's login result. It does nothing
     * here.
     */
    protected void onLoginSimulationSuccess(JSONObject thirdLoginResObject) throws Exception {
    }

    /**
     * isLoginSwitchLoginSuccess is consumed once. When it is set, the success is reported as an
     * account switch and the login observer passed in is not called.
     */
    protected void onLoginSimulationNotifySuccess(IGPUserObsv observer) {
        if (isLoginSwitchLoginSuccess) {
            isLoginSwitchLoginSuccess = false;
            Log.i(TAG, "模拟登录切换账号成功");
            notifySDKSwitchAccountSuccess();
        } else {
            Log.i(TAG, "模拟登陆成功");
            notifyGuopanUserObsv(observer, 0);
        }
    }

    /**
     * Hook run on every simulated-login failure path, before the observer is told. It does nothing
     * here.
     */
    protected void onLoginSimulationFail() {
    }

    public void buyWithInterception(final GPSDKGamePayment payParam, final IGPPayObsv obsv) {
        // Every purchase goes through the server order first. The third-party buy runs only when
        // the server neither rejects the order nor redirects it.
        simulatePayment(payParam, obsv);
    }

    /**
     * Places an order on the server and then either calls buy, opens H5PayActivity, or reports
     * 1000. payParam is changed in place before buy sees it: an empty description gets a default
     * text, and non-empty fields of the last uploaded player info overwrite its player and server
     * fields.
     */
    protected void simulatePayment(final GPSDKGamePayment payParam, final IGPPayObsv obsv) {
        try {
            final JSONObject params = new JSONObject();
            params.put("partner_id", getThirdPartnerId());
            params.put("appid", Config.CP_APP_ID);
            params.put("cp_order_no", payParam.mSerialNumber);
            params.put("item_id", payParam.mItemId);
            // 需要整数金额时向上取整, 否则保留两位小数
            if (isBuyMoneyInteger()) {
                // With price 6.5 and count 3, item_price is ceil(6.5) = 7 and money is ceil(19.5)
                // = 20. The total is rounded on its own, not computed as the rounded price times
                // the count (7 × 3 = 21).
                params.put("item_price", String.valueOf((int) Math.ceil(payParam.mItemPrice)));
                params.put("money", String.valueOf((int) Math.ceil(payParam.mItemPrice * payParam.mItemCount)));
            } else {
                params.put("item_price", DigitUtils.floatToStringTwoDecimal(payParam.mItemPrice));
                params.put("money", DigitUtils.floatToStringTwoDecimal(payParam.mItemPrice * payParam.mItemCount));
            }
            params.put("item_count", payParam.mItemCount);
            // Before a login this value is null. With org.json, putting a null value removes the
            // key, so the order is then sent without game_uin.
            params.put("game_uin", getMapData(KEY_MAP_GP_3RD_UIN));
            JSONObject reservedObject = new JSONObject();
            reservedObject.put("item_name", payParam.mItemName);
            if (TextUtils.isEmpty(payParam.mPaymentDes)) {
                payParam.mPaymentDes = "购买商品";
            }
            reservedObject.put("item_des", payParam.mPaymentDes);
            // Player info from the latest upload takes precedence over the game's payment fields.
            // reserved gets the uploaded nickname and id even when they are empty. The payment's
            // own values are used only when nothing has been uploaded yet.
            try {
                if (mGPSDKPlayerInfo != null) {
                    if (!TextUtils.isEmpty(mGPSDKPlayerInfo.mPlayerId)) {
                        payParam.mPlayerId = mGPSDKPlayerInfo.mPlayerId;
                    }
                    if (!TextUtils.isEmpty(mGPSDKPlayerInfo.mPlayerNickName)) {
                        payParam.mPlayerNickName = mGPSDKPlayerInfo.mPlayerNickName;
                    }
                    if (!TextUtils.isEmpty(mGPSDKPlayerInfo.mServerId)) {
                        payParam.mServerId = mGPSDKPlayerInfo.mServerId;
                    }
                    if (!TextUtils.isEmpty(mGPSDKPlayerInfo.mServerName)) {
                        payParam.mServerName = mGPSDKPlayerInfo.mServerName;
                    }
                    reservedObject.put("player_nickname", mGPSDKPlayerInfo.mPlayerNickName);
                    reservedObject.put("player_id", mGPSDKPlayerInfo.mPlayerId);
                } else {
                    reservedObject.put("player_nickname", payParam.mPlayerNickName);
                    reservedObject.put("player_id", payParam.mPlayerId);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            reservedObject.put("reserved", payParam.mReserved);
            // The hooks run in this order: inject can add to the reserved object, then hack can
            // edit the top-level params. reserved is serialized afterwards, so a reserved key set
            // by the hack is replaced.
            injectMoreParamsToPaySimulation(reservedObject);
            hackOriginalParamsInPaySimulation(params, payParam);
            params.put("reserved", reservedObject.toString());
            // This call is given the current activity from getActivity. payParam.mCurrentActivity
            // is used below for all UI-thread work.
            GPServerRequest.paySimulationRequest(getActivity(), mGpZUid, params.toString().getBytes("utf-8"), new IProtoRequestListener() {
                @Override
                public void onSuccess(int key, Object response) {
                    try {
                        Log.i(TAG, "payResp json: \n" + response);
                        JSONObject rootObject = new JSONObject((String) response);
                        JSONObject innerObject = rootObject.getJSONObject("function_res");
                        // An order succeeds only with result 200. data and notify_url are stored
                        // from partner_order_res, when present, before the route is chosen.
                        if (innerObject.has("result") && innerObject.getInt("result") == 200) {
                            Log.i(TAG, "模拟下单成功");
                            boolean guopanIntercept = false;
                            String h5Url = "";
                            if (innerObject.has("partner_order_res")) {
                                JSONObject partnerOrderRes = innerObject.getJSONObject("partner_order_res");
                                if (partnerOrderRes.has("data")) {
                                    setPayJsonExt(partnerOrderRes.getString("data"));
                                }
                                if (partnerOrderRes.has("notify_url")) {
                                    setNotifyUrl(partnerOrderRes.getString("notify_url"));
                                }
                                // 服务端要求走H5支付
                                if (partnerOrderRes.has("guopan_pay") && partnerOrderRes.getBoolean("guopan_pay")) {
                                    // When the server asks for H5 payment, the page is opened with
                                    // the URL from the response, and neither buy nor obsv is
                                    // called from this code.
                                    guopanIntercept = true;
                                    h5Url = partnerOrderRes.getString("guopan_pay_url");
                                }
                            }
                            final boolean finalGuopanIntercept = guopanIntercept;
                            final String finalH5Url = h5Url;
                            // The chosen route runs on the UI thread of payParam.mCurrentActivity.
                            // The failure paths below use the same thread and are then posted
                            // again by the notify helper.
                            payParam.mCurrentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (finalGuopanIntercept) {
                                        Intent intent = new Intent(payParam.mCurrentActivity, H5PayActivity.class);
                                        intent.putExtra("INTENT_KEY_URL", finalH5Url);
                                        payParam.mCurrentActivity.startActivity(intent);
                                    } else {
                                        buy(payParam, obsv);
                                    }
                                }
                            });
                        } else {
                            // A rejected order reports 1000. The server's msg is logged and, when
                            // logging is on, also shown as a toast.
                            Log.i(TAG, "模拟下单失败 " + (innerObject.has("msg") ? innerObject.get("msg") : ""));
                            if (CheckList.isLogOpen) {
                                ToastUtils.show((innerObject.has("msg") ? "" + innerObject.get("msg") : ""));
                            }
                            payParam.mCurrentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    notifyGuopanPayObsv(obsv, 1000);
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "模拟下单失败" + e.getMessage());
                        e.printStackTrace();
                        payParam.mCurrentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyGuopanPayObsv(obsv, 1000);
                            }
                        });
                    }
                }

                @Override
                public void onFailure(int key, Object response) {
                    Log.i(TAG, "模拟下单失败");
                    payParam.mCurrentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyGuopanPayObsv(obsv, 1000);
                        }
                    });
                }

                @Override
                public void onNetException() {
                    Log.i(TAG, "模拟下单失败");
                    payParam.mCurrentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyGuopanPayObsv(obsv, 1000);
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Errors while building the request, such as a JSON failure or a failed UTF-8
            // encoding, also report 1000.
            Log.i(TAG, "支付失败" + e.getMessage());
            e.printStackTrace();
            payParam.mCurrentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyGuopanPayObsv(obsv, 1000);
                }
            });
        }
    }

    /**
     * Partner id sent with orders. A subclass can override this when orders need an id other than
     * gp_pid.
     */
    public int getThirdPartnerId() {
        return gp_pid;
    }

    /**
     * Casts the stored value to String and returns null when the key is absent.
     */
    public String getMapData(String key) {
        return (String) mDataMap.get(key);
    }

    /**
     * Hook to rewrite the top-level order params; it does nothing here.
     */
    public void hackOriginalParamsInPaySimulation(JSONObject params, GPSDKGamePayment gpsdkGamePayment) {
    }

    /**
     * Hook to add fields to the reserved object of an order; it does nothing here.
     */
    public void injectMoreParamsToPaySimulation(JSONObject info) {
    }

    protected void setPayJsonExt(String payJsonExt) {
        LogTool.i(TAG, "set Pay payJsonExt:" + payJsonExt);
        // The new value overwrites the old one even when it is empty, unlike setNotifyUrl.
        this.payJsonExt = payJsonExt;
    }

    protected void setNotifyUrl(String url) {
        LogTool.i(TAG, "mNotifyUrl " + url);
        if (!TextUtils.isEmpty(url)) {
            mNotifyUrl = url;
        }
    }

    /**
     * All notify helpers share one pattern. A null observer is skipped; otherwise a result
     * carrying only the code is built and delivered on the main thread through sHandler. Network
     * callbacks can therefore call them directly.
     */
    protected void notifyGuopanInitObsv(final IGPSDKInitObsv obsv, final int gpInitResult) {
        if (obsv != null) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    GPSDKInitResult initResult = new GPSDKInitResult();
                    initResult.mInitErrCode = gpInitResult;
                    obsv.onInitFinish(initResult);
                    Log.i(IBridgeApi.TAG, "通知游戏初始化结果: " + gpInitResult);
                }
            });
        }
    }

    /**
     * Used by exit with 7 for cancel, and by onClickExitPositiveButton with 1 for confirm.
     */
    protected void notifyGuopanExitObsv(final IGPExitObsv obsv, final int gpExitResult) {
        if (obsv != null) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    GPExitResult exitResult = new GPExitResult();
                    exitResult.mResultCode = gpExitResult;
                    obsv.onExitFinish(exitResult);
                }
            });
        }
    }

    /**
     * loginSimulation reports 0 or 1 through this helper. When the observer is the wrapper built
     * in login, it resets enterMap on 0 before passing the code on.
     */
    protected void notifyGuopanUserObsv(final IGPUserObsv obsv, final int gpLoginResult) {
        if (obsv != null) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    GPUserResult userResult = new GPUserResult();
                    userResult.mErrCode = gpLoginResult;
                    obsv.onFinish(userResult);
                }
            });
        }
    }

    /**
     * The codes used in this class are 0 once an upload has been started and 1 when not logged in.
     */
    protected void notifyGuopanUploadInfoObsv(final IGPUploadPlayerInfoObsv obsv, final int uploadResult) {
        if (obsv != null) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    GPUploadPlayerInfoResult result = new GPUploadPlayerInfoResult();
                    result.mResultCode = uploadResult;
                    obsv.onUploadFinish(result);
                }
            });
        }
    }

    /**
     * simulatePayment uses this helper with 1000 on every failure path.
     */
    protected void notifyGuopanPayObsv(final IGPPayObsv obsv, final int gpPayResult) {
        if (obsv != null) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    GPPayResult payResult = new GPPayResult();
                    payResult.mErrCode = gpPayResult;
                    obsv.onPayFinish(payResult);
                }
            });
        }
    }


    /**
     * Entry point for subclasses after their SDK login. It keeps the raw credentials in mDataMap
     * and starts loginSimulation with gp_pid and no extra fields. The token is masked in logs.
     */
    protected void put3rdUserInfoInMap_simulateLogin(String uid, String userName, String token, IGPUserObsv observer) {
        LogTool.i(TAG, "第三方sdk登陆成功,开始模拟登陆" + ", gp_pid = " + gp_pid);
        LogTool.i(TAG, "uid=" + uid);
        LogTool.i(TAG, "userName=" + userName);
        LogTool.i(TAG, "token=***");

        mDataMap.put(KEY_MAP_3RD_LOGIN_KEY, token);
        mDataMap.put(KEY_MAP_3RD_USER_NAME, userName);
        mDataMap.put(KEY_MAP_3RD_UIN, uid);

        loginSimulation(uid, userName, token, gp_pid, null, observer);
    }

    /**
     * @param payParam
     * @return 返回以分为单位的int值
     */
    protected int getPayMoneyInFen(GPSDKGamePayment payParam) {
        // Multiplies in float and rounds to the nearest fen. 6.5 × 3 × 100 = 1950.0 gives 1950.
        // 0.1 × 3 × 100 comes out in float as about 30.000002 and still gives 30 through
        // Math.round.
        float moneyInYuan = payParam.mItemPrice * payParam.mItemCount * 100.00f;
        int moneyInFen = Math.round(moneyInYuan);
        LogTool.i(TAG, "moneyInYuan=" + moneyInYuan);
        LogTool.i(TAG, "moneyInFen=" + moneyInFen);
        return moneyInFen;
    }

    protected int getPayMoneyInJiao(GPSDKGamePayment payParam) {
        // Same as the fen version with a factor of 10: 6.5 × 3 × 10 = 195.0 gives 195.
        float moneyInYuan = payParam.mItemPrice * payParam.mItemCount * 10.00f;
        int moneyInJiao = Math.round(moneyInYuan);
        LogTool.i(TAG, "moneyInYuan=" + moneyInYuan);
        LogTool.i(TAG, "moneyInJiao=" + moneyInJiao);
        return moneyInJiao;
    }

    /**
     * 按四舍五入保留2位小数取到最后的价格
     *
     * @param payParam
     * @return
     */
    protected float getPayMoneyInYuan(GPSDKGamePayment payParam) {
        float money = payParam.mItemPrice * payParam.mItemCount;
        LogTool.i(TAG, "money before round: " + money);
        // BigDecimal(float) takes the float's exact binary value, so half-up rounding is judged on
        // that value. A product of 1.005f is stored as 1.00499999523… and rounds to 1.00, not
        // 1.01.
        money = new BigDecimal(money).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        LogTool.i(TAG, "money " + money);
        return money;
    }

    protected double getPayMoneyInYuanDouble(GPSDKGamePayment payParam) {
        // The product is formed in float before it is widened to double. For example, 0.1 × 3
        // becomes 0.30000001192092896 and then rounds to 0.3.
        double money = payParam.mItemPrice * payParam.mItemCount;
        LogTool.i(TAG, "money before round: " + money);
        money = new BigDecimal(money).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        LogTool.i(TAG, "money " + money);
        return money;
    }

    /**
     * Reads a manifest value that may be stored as a string, an int or a long, trying each type in
     * turn while the result is still empty. A missing key yields "0" from getInt. A null bundle
     * makes every lookup throw, and the empty starting value is returned.
     */
    protected String getMetaValue(Bundle bundle, String key) {
        String metaValue = "";
        try {
            metaValue = bundle.getString(key);
        } catch (Exception e) {
            LogTool.i(TAG, "bundle getString key " + e.toString() + e.getMessage());
        }
        if (TextUtils.isEmpty(metaValue)) {
            try {
                metaValue = String.valueOf(bundle.getInt(key));
            } catch (Exception e) {
                LogTool.i(TAG, "bundle getInt key " + e.toString() + e.getMessage());
            }
        }
        if (TextUtils.isEmpty(metaValue)) {
            try {
                metaValue = String.valueOf(bundle.getLong(key));
            } catch (Exception e) {
                LogTool.i(TAG, "bundle getLong key " + e.toString() + e.getMessage());
            }
        }
        return metaValue;
    }


    /**
     * 以下是Activity生命周期
     */
    @Deprecated
    @Override
    public void onNewIntent(Activity rootActivity) {
    }

    /**
     * Receives the new intent for the main activity. It is called right after the deprecated
     * single-argument overload.
     */
    public void onNewIntent(Activity rootActivity, Intent newIntent) {
    }

    @Override
    public void onActivityResult(Activity rootActivity, int requestCode, int resultCode, Intent intent) {
    }

    /**
     * Each lifecycle hook is empty here and is called only for the activity named by
     * MAIN_ACTIVITY_NAME. Subclasses override the hooks their SDK needs.
     */
    @Override
    public void onCreate(Activity rootActivity) {
    }

    @Override
    public void onDestroy(Activity rootActivity) {
    }

    @Override
    public void onPause(Activity rootActivity) {
    }

    @Override
    public void onRestart(Activity rootActivity) {
    }

    @Override
    public void onResume(Activity rootActivity) {
    }

    @Override
    public void onStop(Activity rootActivity) {
    }

    @Override
    public void onStart(Activity rootActivity) {
    }

}
