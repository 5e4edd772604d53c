/*
 * Adapts the shared Platform contract to the IGPApi SDK. initPlatform builds the SDK client from
 * the gpappid/gpappkey params and starts init. Login, logout's re-login, pay, player-info upload
 * and exit then go to the SDK, each with one of the observer fields below as callback, and those
 * observers turn SDK result codes into calls on the GameU listeners the public methods stored.
 * mIGPApi is assigned only in initPlatform, so init must run before the other calls. The init
 * flag, the login context and the init and pay listeners are static, so every instance shares
 * them.
 */
package com.game.usdk.platform;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.veltevio.sdk.access.GPApiFactory;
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
import com.game.usdk.GameUSDK;
import com.game.usdk.GameUSDKCheckList;
import com.game.usdk.listener.GameUExitListener;
import com.game.usdk.listener.GameUInitListener;
import com.game.usdk.listener.GameULoginListener;
import com.game.usdk.listener.GameULogoutListener;
import com.game.usdk.listener.GameUPayListener;
import com.game.usdk.model.GameUGameData;
import com.game.usdk.model.GameUOrder;
import com.game.usdk.model.GameUParams;
import com.game.usdk.model.GameUPlatformUser;
import com.game.usdk.xutils.tools.log.LoggerU;

public class GuoPanPlatformSDK extends Platform {
    private static final String TAG = "PlatformSDK";

    /**
     * Set only when init reports code 0 and an init listener is stored. It gates both forwarding
     * of a login success and forwarding of a login failure, and nothing here resets it.
     */
    private static boolean isInited = false;
    /**
     * Saved by loginPlatform so the init observer can start a login later with the same context.
     */
    private static Context mContext;
    private GameUExitListener exitListener;
    private GameULoginListener loginListener;
    private IGPApi mIGPApi;
    /**
     * Static because the init result arrives later, in mInitObsv.
     */
    private static GameUInitListener initListener;
    /**
     * Read by mPayObsv when the pay result arrives, so the listener of the latest payPlatform call
     * gets whichever result comes next.
     */
    private static GameUPayListener payListener;

    public GuoPanPlatformSDK(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        writeLog(" onCreate");

        // Raises the global debug flag on every onCreate.
        GameUSDKCheckList.isDebug = true;
    }


    /**
     * 初始化接口，用于初始化平台、或者鉴权。
     * 失败时错误码为 -1。
     */
    @Override
    protected void initPlatform(Context context, GameUInitListener listener) {
        LoggerU.e("[GuoPanPlatformSDK] init");
        initListener = listener;

        GameUParams params = GameUSDK.getInstance().getParams();
        // With no params, init fails with -1.
        if (params == null) {
            Log.e(TAG, "未配置appid/appkey，请检查");
            listener.initFail(-1, "未配置appid/appkey，请检查");
        } else {
            String APP_ID = params.getString("gpappid");
            String APP_KEY = params.getString("gpappkey");
            LoggerU.i("gpsdk, APP_ID:" + APP_ID);

            // The only place mIGPApi is assigned; the methods below that use mIGPApi need this
            // branch to have run first.
            mIGPApi = GPApiFactory.getGPApi();
            mIGPApi.setLogOpen(false);
            // Handles logout and account switches started from the SDK's own UI, outside any call
            // made by this class.
            mIGPApi.setSDKInnerEventObserver(new IGPSDKInnerEventObserver() {
                @Override
                public void onSdkLogout() {
                    writeLog("onSdkLogout()");
                    // switchAccountListener comes from Platform; if it is unset, an SDK logout
                    // reaches no one.
                    if (switchAccountListener != null) {
                        switchAccountListener.logoutSuccess();
                    }
                }

                @Override
                public void onSdkSwitchAccount() {
                    writeLog("onSdkSwitchAccount()");
                    // A switch is treated as a fresh login: the current token, uid and name are
                    // read from mIGPApi and verified, under the same isInited and listener checks
                    // as a normal login.
                    sendLoginSuccessReq();
                }
            });

            // The outcome is delivered to mInitObsv; no listener is called on this path before
            // that.
            mIGPApi.initSdk(context, APP_ID, APP_KEY, mInitObsv);
        }

    }

    /**
     * 登陆接口。
     */
    @Override
    protected void loginPlatform(Context context, GameULoginListener listener) {
        this.loginListener = listener;
        // Stored statically so that, if init finishes after this call, onInitFinish can repeat the
        // login with this context.
        mContext = context;
        // The result goes to mUserObsv, which forwards success only once init has completed.
        mIGPApi.login(mContext, mUserObsv);
    }

    /**
     * 支付接口。
     */

    @Override
    protected void payPlatform(final Context context, GameUOrder order, final String moid,
            final String data, final GameUPayListener listener) {
        payListener = listener;
        writeLog("开始gp支付");
        GPSDKGamePayment payParam = new GPSDKGamePayment();

        payParam.mItemName = order.getProductName();
        payParam.mPaymentDes = order.getProductName();
        payParam.mItemPrice = order.getRealPayMoney();
        // A count of one means mItemPrice carries the whole order amount.
        payParam.mItemCount = 1;
        // Requires an Activity; any other Context throws ClassCastException here.
        payParam.mCurrentActivity = (Activity) context;
        // moid fills both the serial number and the reserved field, so the SDK echoes the game's
        // own order id.
        payParam.mSerialNumber = moid; // 自己订单号
        payParam.mItemId = order.getProductId();
        payParam.mReserved = moid; // 自己订单号
        payParam.mPlayerId = order.getRoleId();
        payParam.mPlayerNickName = order.getRoleName();
        payParam.mServerId = order.getServerId() + "";
        payParam.mServerName = order.getServerName();
        // Fixed at 10 for every order; no order field feeds it.
        payParam.mRate = 10;
        // The outcome goes to mPayObsv, which calls the static payListener as it stands when the
        // result arrives.
        GPApiFactory.getGPApi().buy(payParam, mPayObsv);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void logout(Context context, final GameULogoutListener listener) {
        super.logout(context, listener);
        writeLog("mIGPApi.logout()");
        // reLogin reuses mUserObsv, so a successful re-login runs sendLoginSuccessReq and reaches
        // the stored login listener as a new login.
        mIGPApi.reLogin(context, mUserObsv);
    }



    /**
     * 上报数据接口，该接口上报自定义数据
     */
    @Override
    public void reportData(GameUGameData gameData) {
        super.reportData(gameData);
        GPSDKPlayerInfo gpsdkPlayerInfo = new GPSDKPlayerInfo();


        // Maps the game's data types to SDK types, e.g. 1004 (getDataType) gives mType 101; a type
        // outside 1002–1005 leaves mType at whatever GPSDKPlayerInfo sets by default.
        if (gameData.getDataType() == 1003) {
            gpsdkPlayerInfo.mType = 100;
        } else if (gameData.getDataType() == 1002) {
            gpsdkPlayerInfo.mType = 102;
        } else if (gameData.getDataType() == 1004) {
            gpsdkPlayerInfo.mType = 101;
        } else if (gameData.getDataType() == 1005) {
            gpsdkPlayerInfo.mType = 103;
        }

        // Appending "" turns numbers into text, and a null value becomes the string "null" rather
        // than null.
        gpsdkPlayerInfo.mGameLevel = gameData.getRoleLevel() + "";
        gpsdkPlayerInfo.mPlayerId = gameData.getRoleId() + "";
        gpsdkPlayerInfo.mPlayerNickName = gameData.getRoleName() + "";
        gpsdkPlayerInfo.mServerId = gameData.getZoneId() + "";
        gpsdkPlayerInfo.mServerName = gameData.getZoneName() + "";

        // =========== 下面是扩展
        gpsdkPlayerInfo.mBalance = gameData.getBalance();
        gpsdkPlayerInfo.mGameVipLevel = gameData.getVipLevel() + "";
        gpsdkPlayerInfo.mPartyName = gameData.getPartyName() + "";

        writeLog("上报的信息为:" + gpsdkPlayerInfo.mGameLevel + ";" + gpsdkPlayerInfo.mPlayerId + ";"
                + gpsdkPlayerInfo.mPlayerNickName + ";" + gpsdkPlayerInfo.mServerId + ";" + gpsdkPlayerInfo.mServerName);
        // The upload result is only logged by mGPUploadPlayerInfoObsv; the game is never told
        // whether it succeeded.
        mIGPApi.uploadPlayerInfo(gpsdkPlayerInfo, mGPUploadPlayerInfoObsv);
    }

    /**
     * 退出接口。
     */
    @Override
    public void exit(Context context, GameUExitListener listener) {
        super.exit(context, listener);
        exitListener = listener;
        // If the SDK call throws, the exception is printed and exitListener gets no callback from
        // this call.
        try {
            mIGPApi.exit(mExitObsv);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void writeLog(String log) {
        LoggerU.i("[guopan] log:" + log);
    }

    private IGPSDKInitObsv mInitObsv = new IGPSDKInitObsv() {

        @Override
        public void onInitFinish(GPSDKInitResult initResult) {
            Log.i(TAG, "GPSDKInitResult mInitErrCode: " + initResult.mInitErrCode);
            Log.i(TAG, "loginToken present: " + (mIGPApi.getLoginToken() != null));

            // Codes 1 to 3 all reach initFail with -1 and a distinct message; any other code calls
            // no listener.
            switch (initResult.mInitErrCode) {
                case 0:
                    writeLog("初始化回调:初始化成功");
                    // Without an init listener, success is neither reported nor recorded, so
                    // isInited stays false and later logins are never forwarded.
                    if (initListener != null) {
                        initListener.initSuccess();

                        isInited = true;

                        // Covers loginPlatform having run before init finished, using the mContext
                        // it saved.
                        if (loginListener != null) {
                            mIGPApi.login(mContext, mUserObsv);
                        }
                    }
                    break;
                case 1:
                    writeLog("初始化回调:初始化网络错误");
                    if (initListener != null) {
                        initListener.initFail(-1, "初始化网络错误");
                    }
                    break;

                case 2:
                    writeLog("初始化回调:初始化配置错误");
                    if (initListener != null) {
                        initListener.initFail(-1, "初始化配置错误");
                    }

                    break;

                case 3:
                    writeLog("初始化回调:游戏需要更新");
                    if (initListener != null) {
                        initListener.initFail(-1, "游戏需要更新");
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Shared by login, reLogin and the login started after init, so every path ends in the same
     * success and failure handling.
     */
    private IGPUserObsv mUserObsv = new IGPUserObsv() {

        @Override
        public void onFinish(GPUserResult result) {
            switch (result.mErrCode) {
                case 0:
                    writeLog("登录回调:登录成功");
                    sendLoginSuccessReq();
                    break;
                case 1:
                    writeLog("登录回调:登录失败");
                    // A failure is forwarded only after init has completed; before that it is only
                    // logged.
                    if (isInited) {
                        loginListener.loginFail(-1, "登录失败");
                    }
                    break;
                // Any code other than 0 or 1 is ignored without calling a listener.
                default:
                    break;
            }
        }
    };

    /**
     * Builds the platform user from the SDK's current session (token, uin, account name) and
     * passes it on for verification. It does nothing unless a login listener is stored and
     * isInited is true.
     */
    private void sendLoginSuccessReq() {
        if (loginListener != null && isInited) {
            GameUPlatformUser puser = new GameUPlatformUser(platformContext);
            puser.setPtoken(mIGPApi.getLoginToken());
            puser.setPuid(mIGPApi.getLoginUin());
            puser.setPuname(mIGPApi.getAccountName());
            writeLog("sendLoginSuccessReq():" + puser.getPuname());
            // loginVerifyToken, from Platform, receives the user and listener; the game's final
            // login result comes from there.
            loginVerifyToken(platformContext, puser, loginListener);
        }
    }

    private IGPPayObsv mPayObsv = new IGPPayObsv() {

        @Override
        public void onPayFinish(GPPayResult payResult) {
            // A null result is dropped without calling payListener.
            if (payResult != null) {
                switch (payResult.mErrCode) {
                    case 1:
                        writeLog("支付回调:用户被限制");
                        payListener.payFail(-1, "用户被限制");
                        break;
                    case -1:
                        writeLog("支付回调:无登陆");
                        payListener.payFail(-1, "无登陆");
                        break;
                    case 2:
                        writeLog("支付回调:余额不足");
                        payListener.payFail(-1, "余额不足");
                        break;
                    case 3:
                        writeLog("支付回调:该订单已经完成");
                        payListener.payFail(-1, "该订单已经完成");
                        break;
                    case 4:
                        writeLog("支付回调:用户取消");
                        payListener.payFail(-1, "用户取消");
                        break;
                    case -2:
                        writeLog("支付回调:参数错误");
                        payListener.payFail(-1, "参数错误");
                        break;
                    // Codes 0 and 7 (background success) reach paySuccess; code 6 (the background
                    // still polling) is only logged, its final code follows; every other code
                    // reaches payFail with -1.
                    case 0:
                        writeLog("支付回调:购买成功");
                        payListener.paySuccess();
                        break;
                    case 5:
                        writeLog("支付回调:服务器错误");
                        payListener.payFail(-1, "服务器错误");
                        break;
                    case 6:
                        writeLog("支付回调:后台正在轮循购买");
                        break;
                    case 7:
                        writeLog("支付回调:后台购买成功");
                        payListener.paySuccess();
                        break;
                    case 8:
                        writeLog("支付回调:后台购买超时");
                        payListener.payFail(-1, "后台购买超时");
                        break;
                    case 9:
                        writeLog("支付回调:登录态失效");
                        payListener.payFail(-1, "登录态失效");
                        break;
                    case 1000: // 其他错误
                        writeLog("支付回调:其他错误");
                        payListener.payFail(-1, "其他错误");
                        break;

                    default:
                        writeLog("支付回调:未知错误 " + payResult.toString());
                        payListener.payFail(-1, "未知错误");
                        break;
                }
            }
        }
    };

    private IGPUploadPlayerInfoObsv mGPUploadPlayerInfoObsv = new IGPUploadPlayerInfoObsv() {
        @Override
        public void onUploadFinish(GPUploadPlayerInfoResult gpUploadPlayerInfoResult) {
            // Only result code 0 counts as success.
            if (gpUploadPlayerInfoResult.mResultCode == 0) {
                writeLog("上报数据回调:成功");
            } else {
                writeLog("上报数据回调:失败");
            }
        }
    };

    private IGPExitObsv mExitObsv = new IGPExitObsv() {

        @Override
        public void onExitFinish(GPExitResult exitResult) {
            switch (exitResult.mResultCode) {
                // Code 7 is passed through unchanged as the exitFail code.
                case 7: // 调用关闭退出弹框
                    writeLog("退出回调:调用关闭退出弹框");
                    if (exitListener != null) {
                        exitListener.exitFail(7, "关闭退出弹框");
                    }
                    break;
                // Code 1 calls exitSuccess and code 7 exitFail; code 6 and any other code are only
                // logged.
                case 1: // 调用退出游戏，请执行退出逻辑
                    writeLog("退出回调:调用退出游戏，请执行退出逻辑");
                    if (exitListener != null) {
                        exitListener.exitSuccess();
                    }
                    break;
                case 6: // 调用退出弹框失败
                    writeLog("退出回调:调用退出弹框失败");
                    break;
                default:
                    break;
            }
        }
    };
}
