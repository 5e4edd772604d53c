/*
 * Connects the bridge's generic calls to a third-party account, payment and game-service SDK. The
 * first initSdk call registers the account SDK's own logout and account-change listeners and a
 * quit-game listener. login and reLogin share one sign-in path that allows a single open login
 * screen and hands its result to the latest observer. A successful sign-in feeds the user id, name
 * and sign-in cookie into the base class's simulated login, and the first success also runs the
 * game service's startup check. Payment results are mapped to result codes, and role uploads go
 * both to the base class and to the account SDK.
 */
package com.veltevio.sdk.bridge;

import android.app.Activity;
import android.content.Context;

import com.drareria.pay.PayCallback;
import com.drareria.pay.PayClient;
import com.drareria.user.ChangeCallback;
import com.drareria.user.SigninCallback;
import com.drareria.user.SignoutCallback;
import com.drareria.user.User;
import com.drareria.user.UserClient;
import com.elnezo.account.model.Account;
import com.elnezo.update.QuitGameCallback;
import com.elnezo.util.Game2345SDK;
import com.veltevio.sdk.access.GPSDKGamePayment;
import com.veltevio.sdk.access.GPSDKPlayerInfo;
import com.veltevio.sdk.access.IGPPayObsv;
import com.veltevio.sdk.access.IGPSDKInitObsv;
import com.veltevio.sdk.access.IGPUploadPlayerInfoObsv;
import com.veltevio.sdk.access.IGPUserObsv;
import com.veltevio.sdk.config.Config;
import com.veltevio.sdk.util.ApplicationUtils;

/**
 * 账号/支付sdk的桥接: UserClient登录、切换账号后用其用户模拟登陆, PayClient按服务端订单支付,
 * Game2345SDK做启动检查(首次登录成功后)、悬浮窗和退出游戏, 角色上报同时交给账号sdk. 游戏id即初始化时的appid
 */
public class Game2345BridgeApi extends IBridgeApi {
    /**
     * Lazily created singleton, guarded by the class lock in getInstance.
     */
    private static Game2345BridgeApi instance;

    /**
     * One client for the life of this bridge, so listeners registered in initSdk also apply to
     * later sign-in and change calls.
     */
    private final UserClient mUserClient = new UserClient();
    // 登录界面显示期间的回调; 期间再次登录只替换回调, 不再打开一个登录界面
    private IGPUserObsv mSigninObsv;
    // 启动检查(更新或活动页)是否已在首次登录成功后做过
    private boolean mStartChecked;

    public static synchronized Game2345BridgeApi getInstance() {
        if (instance == null) {
            instance = new Game2345BridgeApi();
        }
        return instance;
    }

    @Override
    public void initSdk(Context context, String appid, String appkey, IGPSDKInitObsv obsv) {
        // Listener registration happens only on the first call, but every call, repeats included,
        // still reports init code 0 to its observer.
        if (!mIsInitThirdSdkSuccess) {
            mIsInitThirdSdkSuccess = true;
            // 账号sdk自己的登出、切换账号
            mUserClient.registSignoutCallbackListener(new SignoutCallback() {
                @Override
                public void signOutResult(boolean isSuccess) {
                    if (isSuccess) {
                        notifySDKLogoutSuccess();
                    }
                }
            });
            mUserClient.registSdkCallbackListener(new ChangeCallback() {
                @Override
                public void changeResult(int changeCode, User user) {
                    // Handles account changes made from the third-party SDK's own interface. A
                    // successful change sets the switch flag and reruns the simulated login for
                    // the new user against the stored bridge observer. Any other code is ignored.
                    if (changeCode == CHANGE_SUCCESS) {
                        isLoginSwitchLoginSuccess = true;
                        put3rdUserInfoInMap_simulateLogin(user.uId, user.uName, token(), mIBridgeUserObsv);
                    }
                }
            });
            // When the game service asks to quit, the process is ended through killGameSelf.
            Game2345SDK.registQuitGameListener(new QuitGameCallback() {
                @Override
                public void quitGame() {
                    killGameSelf();
                }
            });
        }
        notifyGuopanInitObsv(obsv, 0);
    }

    @Override
    public void login(Activity activity, IGPUserObsv obsv) {
        signIn(activity, false, obsv);
    }

    /**
     * 游戏调用的重新登录: 打开切换账号界面, 结果同login
     */
    @Override
    public void reLogin(Context context, IGPUserObsv obsv) {
        signIn(context, true, obsv);
    }

    private void signIn(Context context, boolean change, IGPUserObsv obsv) {
        // Check and set under the lock: if a login screen is already showing, only the observer is
        // replaced and the call returns. Example: login(A) then login(B) before the screen closes
        // delivers one result, to B, and none to A.
        synchronized (this) {
            boolean showing = mSigninObsv != null;
            mSigninObsv = obsv;
            if (showing) {
                return;
            }
        }
        // change selects the account-switch screen used by reLogin instead of the plain sign-in
        // screen. Both paths pass their user to onSignIn whatever the result code or flag.
        if (change) {
            mUserClient.changeAccount(context, new ChangeCallback() {
                @Override
                public void changeResult(int changeCode, User user) {
                    onSignIn(user);
                }
            }, Config.CP_APP_ID);
        } else {
            mUserClient.signIn(context, new SigninCallback() {
                @Override
                public void signInResult(boolean signin, User user) {
                    onSignIn(user);
                }
            }, Config.CP_APP_ID);
        }
    }

    private void onSignIn(User user) {
        IGPUserObsv obsv;
        // Taking and clearing the observer under the lock ends the showing state, so the next
        // login opens a new screen.
        synchronized (this) {
            obsv = mSigninObsv;
            mSigninObsv = null;
        }
        // A null user counts as failure and reports code 1. Otherwise the simulated login gets the
        // user's id, name and current sign-in cookie.
        if (user != null) {
            put3rdUserInfoInMap_simulateLogin(user.uId, user.uName, token(), obsv);
            // The startup check runs only after the first successful sign-in of this instance. It
            // is given the current activity, the app id and the installed version code.
            if (!mStartChecked) {
                mStartChecked = true;
                Game2345SDK.checkUpdateOrShowEventDialog(getActivity(), true, Config.CP_APP_ID, ApplicationUtils.getAppVersionCode(getContext()));
            }
        } else {
            notifyGuopanUserObsv(obsv, 1);
        }
    }

    /**
     * 账号sdk的登录凭证: 登录cookie
     */
    private String token() {
        // Read anew on every call rather than cached.
        return Account.getExistedInstance().getUserInfo(Account.INFOKEY_SIGNINCOOKIE, getContext());
    }

    @Override
    public void buy(GPSDKGamePayment payParam, final IGPPayObsv obsv) {
        // A new PayClient is made for each purchase. It is given the base class's payJsonExt and
        // the amount converted to yuan by getPayMoneyInYuan.
        new PayClient().pay(payParam.mCurrentActivity, new PayCallback() {
            @Override
            public void payResult(boolean success, String error) {
                // Mapping: success gives 0, error "3" gives -1, error "4" gives -2, and any other
                // error string, null included, keeps 1000.
                int code = 1000; // 支付失败
                if (success) {
                    code = 0;
                } else if ("3".equals(error)) { // 未登录
                    code = -1;
                } else if ("4".equals(error)) { // 金额不正确
                    code = -2;
                }
                notifyGuopanPayObsv(obsv, code);
            }
        }, Config.CP_APP_ID, payJsonExt, getPayMoneyInYuan(payParam), false);
    }

    @Override
    public void uploadPlayerInfo(GPSDKPlayerInfo info, IGPUploadPlayerInfoObsv obsv) {
        // The base class upload runs first, then the same role goes to the account SDK. mGameLevel
        // must be a decimal integer string, or Integer.parseInt throws NumberFormatException after
        // the base call has already returned.
        super.uploadPlayerInfo(info, obsv);
        mUserClient.collectGameData(getContext(), Config.CP_APP_ID, String.valueOf(info.mType), info.mServerId, info.mServerName,
                info.mPlayerId, info.mPlayerNickName, Integer.parseInt(info.mGameLevel), "");
    }

    @Override
    public void onResume(Activity rootActivity) {
        // Resume and pause are passed unchanged to the game service SDK.
        Game2345SDK.onResume(rootActivity);
    }

    @Override
    public void onPause(Activity rootActivity) {
        Game2345SDK.onPause(rootActivity);
    }
}
