/*
 * Adapts the Platform base class to GameUSDK by forwarding activity lifecycle calls and by
 * bridging login, logout, payment, exit and role reporting between the game's SDKCallback objects
 * and the SDK listeners. beforeInit starts SDK init, and its success goes through
 * beforeInitHandler to getChannelId. getChannelId reads a cached channel id from SharedPreferences
 * or fetches one over HTTP, then calls sdkLogin. The login result reaches loginTokenHandler, which
 * answers beforeInitCallback, or calls callSwitchUser after an account switch. A later login()
 * call hands the held token to the game as JSON. The callbacks share userToken, level, isSwitch
 * and userInfoTemp, and resetData clears the session part of that state.
 */
package com.taldario.androidegret;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.game.usdk.GameUSDK;
import com.game.usdk.GameUSDKCheckList;
import com.game.usdk.listener.GameUExitListener;
import com.game.usdk.listener.GameUInitListener;
import com.game.usdk.listener.GameULoginListener;
import com.game.usdk.listener.GameULogoutListener;
import com.game.usdk.listener.GameUPayListener;
import com.game.usdk.listener.GameUSwitchAccountListener;
import com.game.usdk.model.GameUGameData;
import com.game.usdk.model.GameUOrder;
import com.game.usdk.model.GameUser;
import com.game.usdk.xutils.tools.log.LoggerU;
import com.game.usdk.xutils.tools.utils.ToastUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformInstance extends Platform{

    private static String TAG = "Platform:Wan37";

    /**
     * Channel id. It starts at 236 and is replaced in getChannelId by the cached or fetched value.
     * It is static, so every instance shares it.
     */
    public static int zocId = 236;
    public static boolean isDebug = false;
    /**
     * Role level stored by onLogin. onUpdate reports only when an incoming level differs from it,
     * and resetData sets it back to 0.
     */
    private int level = 0;
    /**
     * Token from the last SDK login success. It is null before login, after a login failure and
     * after resetData. login() answers from it directly when it is set and otherwise starts
     * sdkLogin.
     */
    private String userToken = null;
    /**
     * Set when the SDK reports a switch-account logout. The next successful login then goes to
     * callSwitchUser instead of beforeInitCallback, and the flag is cleared there.
     */
    private boolean isSwitch = false;
    /**
     * Last non-empty value of each role field seen by report, used to fill fields missing from
     * later reports. It is replaced by an empty UserInfo on a switch-account logout or logout
     * failure.
     */
    private UserInfo userInfoTemp = new UserInfo();
    private static AsyncHttpClient client = new AsyncHttpClient();
    public static String loadUrl = "http://client.game-cdn.example/38wan/runtime/game.json";
    /**
     * Prefix of the channel-id request. getChannelId appends the SDK platform id, then "&p=" and
     * the package name.
     */
    public static  String loadChannelUrl = "http://channel.game-portal.example/getChannelId/117/37wan/?appid=";
    /**
     * Activity from the last beforeInit. Because it is static, a later beforeInit in the same
     * process with a different activity is noticed by initSDK.
     */
    private static FragmentActivity mActivity=null;
    /**
     * Count of failed channel-id requests. It is only ever incremented and is never reset here.
     */
    private int channelIdCount = 0;

    /**
     * Pending delayed login scheduled by delayLoginSdk.
     */
    TimerTask task;
    Timer timer;

    /**
     * Cancels any earlier timer so at most one delayed login is pending, then runs sdkLogin after
     * 2500 ms on a daemon Timer thread rather than on the main thread.
     */
    private void delayLoginSdk() {
        if (timer != null) {
            timer.cancel();
        }
        task = new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG,"delayLoginSdk");
                sdkLogin();
            }
        };
        timer = new Timer(true);
        timer.schedule(task, 2500);
    }

    @Override
    public void doLogout(FragmentActivity activity, SDKCallback sdkCallback) {
        Log.i(TAG,"doLogout");
        doLogoutCallback = sdkCallback;
    }

    /**
     * Registers the switch-account listener before calling init, so it is in place once the SDK
     * starts. Init success posts 0 to beforeInitHandler, which continues with getChannelId.
     * Failure posts the SDK error code, with 0 mapped to -2 so it is not read as success.
     */
    private void initSDK() {
        GameUSDKCheckList.isDebug = true;
        LoggerU.setDebugLevel(3);
        GameUSDK.getInstance().setSwitchAccountListener(new GameUSwitchAccountListener() {
            @Override
            public void logoutSuccess() {
                Log.i(TAG, "setSwitchAccountListener logout");
                resetData();
                callGameLogout();
                isSwitch = true;
                userInfoTemp = new UserInfo();
            }

            @Override
            public void logoutFail(int errorCode, String errorMsg) {
                resetData();
                callGameLogout();
                callSwitchUser();
                userInfoTemp = new UserInfo();
                ToastUtil.toast(activity,errorMsg != null ? errorMsg : "登出失败");
                Log.i(TAG, errorMsg);
            }
        });

        GameUSDK.getInstance().init(activity, new GameUInitListener() {
            @Override
            public void initSuccess() {
                beforeInitHandler.sendEmptyMessage(0);
            }

            @Override
            public void initFail(int errorCode, String errorMsg) {
                Log.e(TAG,"init fail:" + errorCode + "," + errorMsg);
                ToastUtil.toast(activity, errorMsg);
                beforeInitHandler.sendEmptyMessage(errorCode==0?-2:errorCode);
            }
        });

        // 处理强杀后重新启动的错误处理
        if (mActivity!=null&&!mActivity.equals(activity)){
            Log.d(TAG,"mActivity not the same");
            // The dialog's button finishes this activity and ends the process.
            showError(activity,
                    "需要重新启动游戏",null, new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    activity.finish();
                    System.exit(0);
                }
            });
        }

    }

    @Override
    public void beforeInit(FragmentActivity activity, SDKCallback sdkCallback) {
        Log.i(TAG,"beforeInit");
        this.activity = activity;
        this.beforeInitCallback = sdkCallback;
        this.initSDK();
        mActivity=activity;
    }

    @Override
    public void onCreate(FragmentActivity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);
        GameUSDK.getInstance().onCreate(activity,savedInstanceState);
        Log.i(TAG, "android onCreate");
    }

    /**
     * Resolves zocId and then starts login. A cached id is used when present; otherwise the id is
     * fetched, cached and applied. Login starts in both paths, even when the response lacks the
     * id.
     */
    private void getChannelId() {
        SharedPreferences localData = activity.getSharedPreferences("getChannelId", Context.MODE_PRIVATE);
        final int channelId = localData.getInt("channelId", 0);
        // getInt returns 0 for a missing key, so a stored id of 0 is treated as absent and fetched
        // again.
        if(channelId != 0) {
            Log.i(TAG, "getPlatform local:" + channelId);
            this.zocId = channelId;
            this.sdkLogin();
        }else{
            final String appid = GameUSDK.getInstance().getPlatformId();
            final String pack = activity.getPackageName();
            final Date start = new Date();
            Log.i(TAG, "getPlatformId:"+appid + "&p="+pack);
            client.get(loadChannelUrl + appid + "&p=" + pack, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Date end = new Date();
                    Log.i(TAG, "channelId:" + response.toString() + "," + (end.getTime() - start.getTime()));
                    try {
                        // If the response has no integer channelId, zocId keeps its old value and
                        // nothing is cached, but login still proceeds.
                        zocId = response.getInt("channelId");
                        SharedPreferences localData =  activity.getSharedPreferences("getChannelId", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = localData.edit();
                        editor.putInt("channelId",zocId);
                        editor.apply();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sdkLogin();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    throwable.printStackTrace();
                    // Every failure retries at once. From the 12th failure on, the count is
                    // already above 10, so each further failure also shows a toast with the
                    // elapsed milliseconds and the error text.
                    if(channelIdCount > 10) {
                        Date end = new Date();
                        long time = end.getTime() - start.getTime();
                        Log.i(TAG, "getChannelId fail:");
                        Toast.makeText(activity, "网络错误，请检查网络。" + time+","+throwable.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                    channelIdCount++;
                    getChannelId();
                }
            });
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent");
        GameUSDK.getInstance().onNewIntent(intent);
    }

    @Override
    public void onRestart(FragmentActivity activity) {
        super.onRestart(activity);
        Log.i(TAG, "onRestart");
        GameUSDK.getInstance().onRestart();
    }

    @Override
    public void init(FragmentActivity activity, SDKCallback sdkCallback) {
        this.finishInit(0,null);
        sdkCallback.callback(0,"");
    }

    @Override
    public void openForum(String uid) {
        Log.i(TAG, "openForum");
        GameUSDK.getInstance().performFeature(1);
    }

    @Override
    public void openGift(String uid) {
        Log.i(TAG, "openForum");
        GameUSDK.getInstance().performFeature(2);
    }

    /**
     * Handler binds to the calling thread's Looper. After 3000 ms, unless the SDK logout has
     * answered the game already, it clears the session and sends code 2 to logoutCallback.
     */
    private void reStartGame(){
        Log.i(TAG,"reStartGame!!!");
        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(logoutCallback != null) {
                    resetData();
                    logoutCallback.callback(2,null);
                }
            }
        }, 3000L);
    }

    /**
     * Clears only the session, meaning the base-class userInfo, the token and the level.
     * userInfoTemp and isSwitch are kept.
     */
    private void resetData(){
        userInfo = null;
        userToken = null;
        level = 0;
    }

    private  void sdkLogout(){
        GameUSDK.getInstance().logout(activity,new GameULogoutListener() {
            @Override
            public void logoutSuccess() {
                Log.i(TAG, "sdkLogout success");
                resetData();
                // Without a logoutCallback the game is told through callGameLogout instead. Either
                // way a new login starts 2.5 s later. The callback is answered once, so
                // reStartGame answers it no more.
                if(logoutCallback != null) {
                    logoutCallback.callback(2,null);
                    logoutCallback = null;
                }else{
                    callGameLogout();
                }
                delayLoginSdk();
            }

            @Override
            public void logoutFail(int i, String s) {
                resetData();
                if(logoutCallback != null) {
                    logoutCallback.callback(2,null);
                    logoutCallback = null;
                }
                ToastUtil.toast(activity,s == null ? "登出失败" : s);
            }
        });
    }

    /**
     * Maps SDK exit success to code 2, which beforeExit takes as the signal to leave. On failure
     * the SDK's own code and message are passed through.
     */
    private void sdkExit(final SDKCallback callback) {
        GameUSDK.getInstance().exit(activity, new GameUExitListener() {
            @Override
            public void exitSuccess() {
                callback.callback(2,"");
            }

            @Override
            public void exitFail(int code, String msg) {
                callback.callback(code,msg);
            }
        });
    }

    /**
     * Called from delayLoginSdk, getChannelId and login. Results are posted to loginTokenHandler,
     * so they are handled on the thread that created this object, even when login started on the
     * Timer thread.
     */
    public void sdkLogin() {
        Log.i(TAG, "sdkLogin");
        GameUSDK.getInstance().login(activity, new GameULoginListener() {
            @Override
            public void loginSuccess(GameUser user) {
                userToken = user.getToken();

                Message msg = new Message();
                msg.obj = userToken;
                msg.what = 0;
                loginTokenHandler.sendMessage(msg);
            }

            @Override
            public void loginFail(int i, String s) {
                userToken = null;
                Message msg = new Message();
                msg.obj = s;
                // A failure code of 0 becomes -2, so the handler does not treat the failure as
                // success.
                msg.what = i == 0 ? -2 : i;
                loginTokenHandler.sendMessage(msg);
                Log.i(TAG,s);
            }
        });
    }

    /**
     * Callbacks from the game, kept for the SDK listeners. sdkLogout clears logoutCallback once it
     * has answered it.
     */
    protected SDKCallback beforeInitCallback;
    protected SDKCallback loginCallback;
    protected SDKCallback doLogoutCallback;
    protected SDKCallback payCallback;
    protected SDKCallback logoutCallback;

    /**
     * Bound to the Looper of the thread that creates this object. Only 0 (init success) moves on,
     * to getChannelId. Error codes are only logged, and beforeInitCallback is not called for them.
     */
    private Handler beforeInitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.i(TAG, "before login handleMessage:" + msg.what);
            if(msg.what == 0) {
                getChannelId();
            }
        }
    };

    /**
     * A non-zero code shows a toast with the SDK message when it is a String, else a default text,
     * and calls no callback. Code 0 calls callSwitchUser once after an account switch and clears
     * isSwitch; otherwise it answers beforeInitCallback with 0. loginCallback is not called here;
     * the token reaches the game when it calls login().
     */
    private Handler loginTokenHandler = new Handler(){
      @Override
      public void handleMessage(Message msg){
          super.handleMessage(msg);
          Log.i(TAG, "loginTokenHandler handleMessage:" + msg.what);
          if (msg.what != 0) {
              String message = "登录失败";
              if (msg.obj !=null && msg.obj instanceof String){
                  message = (String) msg.obj;
              }
              Toast toast=  Toast.makeText(activity, message, Toast.LENGTH_LONG);
              toast.show();
          } else {
              if(isSwitch) {
                  callSwitchUser();
                  isSwitch = false;
              } else if(beforeInitCallback != null) {
                  beforeInitCallback.callback(msg.what,null);
              }
          }
      }
    };


    /**
     * Returns the value for key when root has it, otherwise def, including a null def. For
     * example, {"sid":5} with key serverName and def "5" gives "5".
     */
    public String getStringForJson(JSONObject root, String key, String def) throws JSONException {
        if(root.has(key)){
            def = root.getString(key);
        }else{
            if(def == null){
                return null;
            }
        }
        return def;
    }

    @Override
    public void login(FragmentActivity activity, SDKCallback sdkCallback) {
        Log.i(TAG,"start login wan37");
        this.loginCallback = sdkCallback;
        JSONObject jsonObject = new JSONObject();
        JSONObject innerObject = new JSONObject();

        if(this.userToken != null) {
            Log.i(TAG, "login result: token received");
            try {
                jsonObject.put("code",0);
                innerObject.put("pst",this.userToken);
                jsonObject.put("token",innerObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i(TAG,"userLoginRet here");
            sdkCallback.callback(0, jsonObject.toString());
            this.setScreenOn(true);
        } else {
            Log.i(TAG,"userToken is null");
            sdkLogin();
        }
    }


    @Override
    public void pay(final FragmentActivity activity, PayInfo payInfo, final SDKCallback sdkCallback) {
        Log.i(TAG, payInfo.cost + "," + payInfo.itemName + "," + payInfo.id);
        Log.i(TAG,"orderInfo:"+payInfo.orderInfo.toString());

        this.payCallback = sdkCallback;
        String chargeType = null;
        if (payInfo.orderInfo != null && payInfo.orderInfo.has("payType")) {
            try {
                chargeType = payInfo.orderInfo.getString("payType");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        GameUOrder order = new GameUOrder();
        JSONObject orderJson = payInfo.orderInfo;
        // A missing or mistyped key stops the filling at that key. The JSON error is printed, and
        // the partly filled order is still passed to the SDK.
        try {
            int money = orderJson.getInt("money");
            order.setRealPayMoney(money);
            // The ratio is an integer division of game_coin by money: 1000 coins for 100 gives 10,
            // and 150 for 100 gives 1.
            order.setRadio(orderJson.getInt("game_coin") / money);
            order.setServerId(orderJson.getInt("sid"));
            // When their keys are absent, the server name falls back to the sid text and the role
            // name to actor_id.
            order.setServerName(getStringForJson(orderJson,"serverName",orderJson.getString("sid")));
            order.setRoleId(orderJson.getString("actor_id"));
            order.setRoleName(getStringForJson(orderJson,"name",orderJson.getString("actor_id")));
            order.setOrderTime(orderJson.getString("time"));
            order.setSign(orderJson.getString("sign"));
            order.setCpOrderId(orderJson.getString("order_no"));
            order.setProductId(orderJson.getString("product_id"));
            order.setProductName(orderJson.getString("subject"));
            order.setExt(orderJson.getString("ext"));
            Log.i(TAG,"cporderId:"+payInfo.id+",setProductId:"+payInfo.itemId+",setProductName:"+payInfo.itemName+"，setRealPayMoney:"+money+",setRadio:"+(orderJson.getInt("game_coin") / money)+",setServerId:"+orderJson.getString("sid")
                    +",setRoleId:"+orderJson.getString("actor_id")+",setRoleName:"+orderJson.getString("name")+",setOrderTime:"+orderJson.getString("time")+"，setSign:"+orderJson.getString("sign"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The SDK gets this.activity from beforeInit. The activity argument is used only for the
        // failure toast.
        GameUSDK.getInstance().pay(this.activity, order, new GameUPayListener() {
            @Override
            public void paySuccess() {
                // Results go through the payCallback field, so a newer pay call replaces the
                // callback an earlier pending payment would answer.
                payCallback.callback(0, "");
            }

            @Override
            public void payFail(int code, String message) {
                Log.e(TAG,"pay fail:" + code + "," + message);
                Toast toast=  Toast.makeText(activity, message, Toast.LENGTH_LONG);
                toast.show();
                // A failure code of 0 is sent as -2, so the game cannot take it for success.
                payCallback.callback(code == 0 ? -2 : code, message);
            }
        });
    }


    @Override
    public void logout(FragmentActivity activity, SDKCallback sdkCallback) {
        Log.i(TAG,"platform.logout()");
        this.logoutCallback = sdkCallback;
        resetData();
        sdkLogout();
        this.setScreenOn(false);
        reStartGame();
    }

    @Override
    public void afterLogin() {
        super.afterLogin();
        Log.d(TAG,"afterLogin");
    }

    @Override
    public void beforeExit(final FragmentActivity activity, final SDKCallback<String> callback) {
        sdkExit(new SDKCallback<String>() {
            @Override
            public void callback(int code, String data) {
                if (code==2){
                    activity.finish();
                    System.exit(1);
                }else {
                    callback.callback(code,data);
                }
            }
        });
    }

    @Override
    public void onResume(FragmentActivity activity) {
        super.onResume(activity);
        Log.i(TAG, "onResume");
        GameUSDK.getInstance().onResume();
    }

    @Override
    public void onStart(FragmentActivity activity) {
        super.onStart(activity);
        GameUSDK.getInstance().onStart();
    }

    @Override
    public void onStop(FragmentActivity activity) {
        super.onStop(activity);
        Log.i(TAG, "onStop");
        GameUSDK.getInstance().onStop();
    }

    @Override
    public void onDestroy(FragmentActivity activity) {
        super.onDestroy(activity);
        Log.i(TAG, "onDestroy");
        GameUSDK.getInstance().onDestroy();
    }

    @Override
    public void onPause(FragmentActivity activity) {
        super.onPause(activity);
        Log.i(TAG, "onPause");
        GameUSDK.getInstance().onPause();
    }


    @Override
    public void onActivityResult(FragmentActivity activity, int requestCode, int resultCode, Intent data) {
        super.onActivityResult(activity,requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult");
        GameUSDK.getInstance().onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        GameUSDK.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onRegister(FragmentActivity activity,UserInfo userInfo) {
        this.report(activity,userInfo, 1002);
    }

    @Override
    public void onLogin(FragmentActivity activity,UserInfo userInfo) {
        this.level = userInfo.level;
        this.report(activity,userInfo, 1003);
        this.report(activity,userInfo, 1001);
    }

    @Override
    public void onUpdate(FragmentActivity activity,UserInfo userInfo) {
        if(userInfo.level != this.level) {
            this.report(activity, userInfo, 1004);
        }
    }

    @Override
    public void preCreate(FragmentActivity activity,UserInfo userInfo) {

    }

    @Override
    public void preEnter(FragmentActivity activity,UserInfo userInfo) {

    }

    /**
     * Merges userInfo with userInfoTemp field by field. A non-null string or a non-zero number
     * updates the stored value, and a null or 0 is filled from it. The passed userInfo is changed
     * in place. For example, a report with serverId "3" followed by one with a null serverId sends
     * "3" both times. vip is used as given, and partyName is always empty.
     */
    private void report(FragmentActivity activity, UserInfo userInfo, int type) {
        Log.i(TAG,"report:"+userInfo+", type:"+type);
        if(userInfo.serverId != null) {
            this.userInfoTemp.serverId = userInfo.serverId;
        } else {
            userInfo.serverId = userInfoTemp.serverId;
        }

        if(userInfo.serverName != null) {
            this.userInfoTemp.serverName = userInfo.serverName;
        } else {
            userInfo.serverName = userInfoTemp.serverName;
        }

        if(userInfo.userId != null) {
            this.userInfoTemp.userId = userInfo.userId;
        } else {
            userInfo.userId = userInfoTemp.userId;
        }

        if(userInfo.name != null) {
            this.userInfoTemp.name = userInfo.name;
        } else {
            userInfo.name = userInfoTemp.name;
        }

        if(userInfo.balance != 0) {
            this.userInfoTemp.balance = userInfo.balance;
        } else {
            userInfo.balance = userInfoTemp.balance;
        }

        if(userInfo.level != 0) {
            this.userInfoTemp.level = userInfo.level;
        } else {
            userInfo.level = userInfoTemp.level;
        }

        if(userInfo.createTime != 0) {
            this.userInfoTemp.createTime = userInfo.createTime;
        } else {
            userInfo.createTime = userInfoTemp.createTime;
        }

        GameUGameData gameData = new GameUGameData();
        gameData.setDataType(type);
        gameData.setZoneId(userInfo.serverId);
        gameData.setZoneName(userInfo.serverName);
        gameData.setRoleId(userInfo.userId);
        gameData.setRoleName(userInfo.name);
        gameData.setPartyName("");
        gameData.setVipLevel(userInfo.vip+"");
        gameData.setBalance(userInfo.balance);
        gameData.setRoleLevel(userInfo.level);
        gameData.setRoleCTime(userInfo.createTime+"");
        // Only type 1004 carries a change time, given as milliseconds since the epoch in text
        // form.
        if(type == 1004) {
            gameData.setRoleLevelMTime(System.currentTimeMillis()+"");
        }
        GameUSDK.getInstance().reportData(gameData);
    }
}
