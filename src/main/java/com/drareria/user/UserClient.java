/*
 * Handles user sign-in, sign-out, account switching and game-data reporting for a host game.
 * Sign-in stores the context and callback in instance fields and starts the sign-in activity from
 * a worker thread. That thread blocks on sLock until notified, then posts to a main-looper
 * Handler, which reads the stored account and calls back on the main thread. Account switching
 * runs a sign-in and compares the stored user name before and after to pick a ChangeCallback code.
 * The change and sign-out listeners are static, so a listener registered on one instance serves
 * every instance.
 */
package com.drareria.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.elnezo.account.SignOutController;
import com.elnezo.account.SigninActivity;
import com.elnezo.account.model.Account;
import com.elnezo.http.DataUtils;
import com.elnezo.http.HttpTransactionBuilder;
import com.elnezo.http.PhoneData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类集中管理用户登录所需的所有接口
 */
public class UserClient {
    /**
     * Set by each sign-in call and read later by handler; a newer call replaces the callback of a
     * sign-in that is still waiting.
     */
    private SigninCallback signinCallback;
    private Context context;
    //锁
    public static final Object sLock = new Object();
    /**
     * Used both as the tag that the switch methods pass to signIn and as the key of the boolean
     * extra put on the sign-in intent.
     */
    public static final String INTENT_CHANGE = "change";

    /**
     * Static, so it can be registered through any instance; changePrivateAccount reads it only
     * when its sign-in finishes.
     */
    private static ChangeCallback mChangeCallbackListener;
    private static SignoutCallback mSignoutCallbackListener;
    /**
     * 用户登陆接口（外部游戏必须调用此接口，进行用户登陆）
     *
     * @param context
     * @param callback
     * @param gameId   游戏的gameId
     */
    public void signIn(final Context context, SigninCallback callback, final String gameId) {
        // Passes no tag, so the sign-in intent carries no switch extra.
        signIn(context, callback, gameId, null);
    }

    /**
     * Bound to the main looper so callbacks run on the UI thread whichever thread posted; the
     * message's what and obj are ignored and the result is rebuilt from the stored account.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A null callback means nothing is reported.
            if (signinCallback != null) {
                boolean signin = false;
                User user = null ;
                // No local account gives signin false and a null user; a local account that is not
                // signed in also gives a null user.
                if (Account.getExistedInstance().isLocalExisted(context)) {
                    signin = Account.getExistedInstance().isLocalAccountSignin(context);
                    if(signin) {
                       user = new User();
                       user.uId = Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID, context);
                       user.uName = Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERNAME, context);
                    }
                }

                signinCallback.signInResult(signin, user);
                Log.i("SigninTrace", "callback数据" + signin + user);

            }
        }
    };

    /**
     * 登陆登出接口（外部游戏可以调用此接口，进行用户登出）
     *
     * @param context
     * @param callback
     */
    public void signOut(Context context, SignoutCallback callback) {
        // Runs the controller's sign-out first, then judges success only by whether a local
        // account still exists afterwards.
        SignOutController controller = new SignOutController();
        controller.signOut(context);
        if (Account.getExistedInstance().isLocalExisted(context)) {
            if (callback != null) {
                callback.signOutResult(false);
            }
        } else {
            // The callback fires before the preference cleanup below runs.
            if (callback != null) {
                callback.signOutResult(true);
            }
            com.elnezo.account.floating.utils.PreferenceManager preferenceManager = new com.elnezo.account.floating.utils.PreferenceManager(context);
            preferenceManager.deleteFirstFloatView();
            
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // commit writes synchronously, so the flag is stored by the time signOut returns.
            editor.putBoolean("hassignedout", true);
            editor.commit();
        }
    }



    /**
     * 用户切换接口（外部游戏可以调用此接口，进行用户恢复或切换用户）
     *
     * @param cxt
     * @param callback
     * @param gameId
     */
    public void changeAccount(final Context cxt, final ChangeCallback callback, final String gameId) {
        this.context = cxt;
        // Read before sign-in so it can be compared with the name stored afterwards.
        final String userName = Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERNAME, cxt);
        signIn(cxt, new SigninCallback() {
            @Override
            public void signInResult(boolean signin, User user) {
                String userNow = Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERNAME, cxt);
                // For example, a name of u1 before and u2 after gives CHANGE_SUCCESS, u1 after
                // gives CHANGE_GIVEUP, and an empty name after gives CHANGE_FAIL with a null user.
                // A null name before and any non-empty name after also counts as success, since
                // equals(null) is false.
                if (TextUtils.isEmpty(userNow)) {
                    changeBack(callback, ChangeCallback.CHANGE_FAIL, null);
                } else {
                    if (!userNow.equals(userName)) {
                        changeBack(callback, ChangeCallback.CHANGE_SUCCESS, user);
                    }else{
                        changeBack(callback, ChangeCallback.CHANGE_GIVEUP, user);
                    }
                }

            }
        }, gameId, INTENT_CHANGE);
    }

    /**
     * Uses the same comparison as changeAccount, but sends results to the statically registered
     * change listener, looked up when sign-in finishes; if none is registered, changeBack drops
     * the result.
     */
    public void changePrivateAccount(final Context cxt,final String gameId) {
        this.context = cxt;
        final String userName = Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERNAME, cxt);
        signIn(cxt, new SigninCallback() {
            @Override
            public void signInResult(boolean signin, User user) {
                Log.e("ChangeTrace",getmChangeCallbackListener()+"1");
                String userNow = Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERNAME, cxt);
                if (TextUtils.isEmpty(userNow)) {
                    changeBack(getmChangeCallbackListener(), ChangeCallback.CHANGE_FAIL, null);
                } else {
                    if (!userNow.equals(userName)) {
                        changeBack(getmChangeCallbackListener(), ChangeCallback.CHANGE_SUCCESS, user);
                    }else{
                        Log.e("ChangeTrace","giveup");
                        changeBack(getmChangeCallbackListener(), ChangeCallback.CHANGE_GIVEUP, user);
                    }
                }

            }
        }, gameId, INTENT_CHANGE);
    }



    /**
     * Delegates to signOut with the statically registered sign-out listener, which may be null.
     */
    public void signOutAccount(final Context cxt,final String gameId) {
        this.context = cxt;
        signOut(cxt, getmSignoutCallbackListener());
    }

    /**
     * 登录接口
     *
     * @param cxt
     * @param callback
     * @param gameId
     * @param tag      标志是否是change接口
     */
    private void signIn(final Context cxt, final SigninCallback callback, final String gameId, final String tag) {
        // Stored before branching because both paths reach handler, which reads these fields.
        this.context = cxt;
        this.signinCallback = callback;
        // An empty or null gameId skips the sign-in screen and reports the currently stored state
        // at once through the handler.
        if (TextUtils.isEmpty(gameId)) {
            Message ms = handler.obtainMessage();
            ms.what = 1;
            ms.obj = new Boolean(false);
            handler.sendMessage(ms);
        } else {
            // Runs on a worker thread because it blocks on sLock; blocking the main thread would
            // also stop handler from ever delivering the result.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(UserClient.this.context, SigninActivity.class);
                    intent.putExtra("gameid", gameId);
                    // Only the INTENT_CHANGE tag adds the switch extra; any other tag is ignored.
                    if (!TextUtils.isEmpty(tag)) {
                        if (UserClient.INTENT_CHANGE.equals(tag)) {
                            intent.putExtra(UserClient.INTENT_CHANGE, true);
                        }
                    }
                    UserClient.this.context.startActivity(intent);

                    // 等待登录界面结束后再回调结果
                    synchronized (UserClient.sLock) {
                        try {
                            // Waits until another thread calls notify or notifyAll on sLock; an
                            // interrupt ends the wait early and still reports whatever state is
                            // stored.
                            UserClient.sLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }

                    // The result itself is computed in handler on the main thread, not here.
                    Message ms = handler.obtainMessage();
                    ms.what = 1;
                    handler.sendMessage(ms);
                }
            }).start();

        }
    }

    /**
     * Null callbacks are ignored, so callers may leave listeners unregistered.
     */
    private void changeBack(ChangeCallback back, int changeCode, User user) {
        if (back != null) {
            back.changeResult(changeCode, user);
        }
    }




    /**
     * 用户行为数据收集接口
     *
     * @param context    上下文
     * @param gameId     游戏的gameId
     * @param dataType   上报数据的类型
     * @param serverId   区服id
     * @param serverName 区服name
     * @param roleId     角色id
     * @param roleName   角色name
     * @param roleLevel  角色等级
     * @param Extend     备注信息
     */
    public void collectGameData(Context context, String gameId, String dataType, String serverId, String serverName, String roleId, String roleName, int roleLevel,
                               String Extend) {
        // Stays null if building the JSON throws, and the request below is still sent with it.
        String datas = null;
        try {
            JSONObject userObject = new JSONObject();
            // The uid comes from the stored account, not from the arguments.
            userObject.put("uid", Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID, context));
            Log.i("uid", Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID, context));
            userObject.put("dataType", dataType);
            userObject.put("serverId", serverId);
            userObject.put("serverName", serverName);
            userObject.put("roleId", roleId);
            userObject.put("roleName", roleName);
            userObject.put("roleLevel", roleLevel);
            userObject.put("Extend", Extend);
            JSONObject rootObject = new JSONObject();
            // The request fields are nested under "request", next to "sdkInfo" at the root.
            rootObject.put("request", userObject);

            rootObject.put("sdkInfo", DataUtils.getSDKInfo(gameId, context.getApplicationContext()));
            Log.i("data", rootObject.toString());

            // The whole envelope is encoded with DataUtils.strCode and sent as the data parameter.
            datas = DataUtils.strCode(rootObject.toString());


        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The request is fire-and-forget: this method takes no callback and returns nothing.
        new HttpTransactionBuilder(context).setURL("http://api.example/index.php?c=sdkApi&d=saveUserGameInfo").putParam("data", datas)
                .putParam("platform", PhoneData.PLATFORM).build().execute();

    }


    public ChangeCallback getmChangeCallbackListener() {
        return mChangeCallbackListener;
    }


    /**
     * Writes the static field, replacing any earlier listener for every instance; passing null
     * unregisters it.
     */
    public void registSdkCallbackListener(ChangeCallback callback) {
    	
    	UserClient.mChangeCallbackListener = callback;
    	Log.e("ChangeTrace",UserClient.mChangeCallbackListener+"0");
    }

    public SignoutCallback getmSignoutCallbackListener() {
        return mSignoutCallbackListener;
    }

    /**
     * Same static replacement as the change listener; signOutAccount reads it on each call.
     */
    public void registSignoutCallbackListener(SignoutCallback callback) {
    	
        UserClient.mSignoutCallbackListener = callback;
    }
}
