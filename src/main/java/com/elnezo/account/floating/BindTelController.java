/*
 * Wraps the phone-binding requests to the server: sending a bind code, sending a verify code,
 * checking a verify code, sending an edit code, binding a number and editing it. Each public
 * method reads the sign-in cookie from the existing Account instance and hands it, with its own
 * arguments, to a BindTelProxy. In the HTTP callback each method reduces the reply to a boolean
 * and a message, which signInCallBack inherited from BaseController delivers. All six callbacks
 * repeat the same judging rule, so a change to how results are judged has to be made in each one.
 */
package com.elnezo.account.floating;

import android.content.Context;

import com.elnezo.account.BaseController;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.CommonCallResult;
import com.elnezo.http.BindTelProxy;
import com.elnezo.http.HttpCallback;
import com.elnezo.http.NetUtils;
import com.elnezo.http.ResponseCluster;

public class BindTelController extends BaseController {

    /**
     * Used both to read the stored cookie and as the context the proxy issues requests with.
     */
    private Context context;

    private BindTelProxy proxy;

    public BindTelController(Context mContext) {
        context = mContext;
        proxy = new BindTelProxy();
    }

    public void sendBindCode(String tel, final SigninCallBack callback) {
        // The cookie is read at call time, so each request carries whatever sign-in is current
        // when the method is called.
        String cookie = Account.getExistedInstance().getUserInfo(Account.INFOKEY_SIGNINCOOKIE, context);
        proxy.sendBindCode(cookie, tel, new HttpCallback() {

            @Override
            public void callback(int responseCode, ResponseCluster callResult) {
                // The flag becomes true only when the HTTP code counts as success, a
                // CommonCallResult was parsed and isOk() holds. The message starts as the fixed
                // network-failure text and is replaced by the server's msg whenever a result was
                // parsed, even if isOk() is false, so a refused request reports the server's own
                // reason.
                boolean success = false;
                boolean sendSuccess = false;
                String msg = "网络连接失败，请重试";
                success = NetUtils.isSuccessResponseCode(responseCode);
                if (success) {
                    // The cast relies on CommonCallResult.class being passed as the response type
                    // at the end of this call.
                    CommonCallResult result = (CommonCallResult) callResult;
                    if (null != result) {
                        if (result.isOk()) {
                            sendSuccess = true;
                        }
                        msg = result.msg;
                    }
                }
                // With a null callback the reply is dropped silently, though the request itself
                // was still sent.
                if (callback != null) {
                    signInCallBack(callback, msg, sendSuccess);
                }
            }
        }, context, CommonCallResult.class);
    }

    /**
     * Takes no phone number; only the cookie goes to the proxy. The outcome rule is the same as in
     * sendBindCode.
     */
    public void sendVerifyCode(final SigninCallBack callback) {
        String cookie = Account.getExistedInstance().getUserInfo(Account.INFOKEY_SIGNINCOOKIE, context);
        proxy.sendVerifyCode(cookie, new HttpCallback() {

            @Override
            public void callback(int responseCode, ResponseCluster callResult) {
                boolean success = false;
                boolean sendSuccess = false;
                String msg = "网络连接失败，请重试";
                success = NetUtils.isSuccessResponseCode(responseCode);
                if (success) {
                    CommonCallResult result = (CommonCallResult) callResult;
                    if (null != result) {
                        if (result.isOk()) {
                            sendSuccess = true;
                        }
                        msg = result.msg;
                    }
                }
                if (callback != null) {
                    signInCallBack(callback, msg, sendSuccess);
                }
            }
        }, context, CommonCallResult.class);
    }

    /**
     * Sends the code the user entered for checking; a refused code yields false with the server's
     * message.
     */
    public void checkVerifyCode(String verifyCode, final SigninCallBack callback) {
        String cookie = Account.getExistedInstance().getUserInfo(Account.INFOKEY_SIGNINCOOKIE, context);
        proxy.checkVerifyCode(cookie, verifyCode, new HttpCallback() {

            @Override
            public void callback(int responseCode, ResponseCluster callResult) {
                boolean success = false;
                boolean sendSuccess = false;
                String msg = "网络连接失败，请重试";
                success = NetUtils.isSuccessResponseCode(responseCode);
                if (success) {
                    CommonCallResult result = (CommonCallResult) callResult;
                    if (null != result) {
                        if (result.isOk()) {
                            sendSuccess = true;
                        }
                        msg = result.msg;
                    }
                }
                if (callback != null) {
                    signInCallBack(callback, msg, sendSuccess);
                }
            }
        }, context, CommonCallResult.class);
    }

    /**
     * Sends both the number and a verify code to request an edit code; judged by the same rule as
     * the other requests.
     */
    public void sendEditCode(String tel, String verifyCode, final SigninCallBack callback) {
        String cookie = Account.getExistedInstance().getUserInfo(Account.INFOKEY_SIGNINCOOKIE, context);
        proxy.sendEditCode(cookie, tel, verifyCode, new HttpCallback() {

            @Override
            public void callback(int responseCode, ResponseCluster callResult) {
                boolean success = false;
                boolean sendSuccess = false;
                String msg = "网络连接失败，请重试";
                success = NetUtils.isSuccessResponseCode(responseCode);
                if (success) {
                    CommonCallResult result = (CommonCallResult) callResult;
                    if (null != result) {
                        if (result.isOk()) {
                            sendSuccess = true;
                        }
                        msg = result.msg;
                    }
                }
                if (callback != null) {
                    signInCallBack(callback, msg, sendSuccess);
                }
            }
        }, context, CommonCallResult.class);
    }

    /**
     * Binds tel using the code received; the callback reports true only when the server's result
     * is ok.
     */
    public void bindTel(String tel, String verifyCode, final SigninCallBack callback) {
        String cookie = Account.getExistedInstance().getUserInfo(Account.INFOKEY_SIGNINCOOKIE, context);
        proxy.bindTel(cookie, tel, verifyCode, new HttpCallback() {

            @Override
            public void callback(int responseCode, ResponseCluster callResult) {
                boolean success = false;
                boolean sendSuccess = false;
                String msg = "网络连接失败，请重试";
                success = NetUtils.isSuccessResponseCode(responseCode);
                if (success) {
                    CommonCallResult result = (CommonCallResult) callResult;
                    if (null != result) {
                        if (result.isOk()) {
                            sendSuccess = true;
                        }
                        msg = result.msg;
                    }
                }
                if (callback != null) {
                    signInCallBack(callback, msg, sendSuccess);
                }
            }
        }, context, CommonCallResult.class);
    }

    /**
     * Changes the bound number to tel using verifyCode; network failure and refusal both reach the
     * callback as false, differing only in the message.
     */
    public void editTel(String tel, String verifyCode, final SigninCallBack callback) {
        String cookie = Account.getExistedInstance().getUserInfo(Account.INFOKEY_SIGNINCOOKIE, context);
        proxy.editTel(cookie, tel, verifyCode, new HttpCallback() {

            @Override
            public void callback(int responseCode, ResponseCluster callResult) {
                boolean success = false;
                boolean sendSuccess = false;
                String msg = "网络连接失败，请重试";
                success = NetUtils.isSuccessResponseCode(responseCode);
                if (success) {
                    CommonCallResult result = (CommonCallResult) callResult;
                    if (null != result) {
                        if (result.isOk()) {
                            sendSuccess = true;
                        }
                        msg = result.msg;
                    }
                }
                if (callback != null) {
                    signInCallBack(callback, msg, sendSuccess);
                }
            }
        }, context, CommonCallResult.class);
    }

}
