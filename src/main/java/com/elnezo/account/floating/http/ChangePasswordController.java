/*
 * Changes a user's password through one of two endpoints and reports the outcome to a
 * SigninCallBack. The payload overload posts an already-encoded data string with the platform and
 * treats body code 0 as success. The old/new-password overload sends the stored sign-in cookie as
 * a header and parses a SigninCallResult. On success it saves the returned sign-in cookie through
 * the inherited saveSigninCookie. Each overload builds and executes its request straight away and
 * answers later through the callback.
 */
package com.elnezo.account.floating.http;

import android.content.Context;

import com.elnezo.account.BaseController;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.SigninCallResult;
import com.elnezo.http.HttpCallback;
import com.elnezo.http.HttpTransactionBuilder;
import com.elnezo.http.NetUtils;
import com.elnezo.http.PhoneData;
import com.elnezo.http.ResponseCluster;

public class ChangePasswordController extends BaseController {




    public void changePassword(final Context context, String datas,final SigninCallBack changeResultCallBack) {
        new HttpTransactionBuilder(context)
                .setURL("https://api.example/index.php?c=sdkApi&d=updatePassword")
                .putParam("data", datas)
                .putParam("platform", PhoneData.PLATFORM)
                .setParseTo(ChangePasswordCallResult.class)
                .setCallback(new HttpCallback() {
                    @Override
                    public void callback(int code, ResponseCluster pResultData) {
                        boolean isOk = false;
                        String msg = "网络连接失败，请重试";
                        // Only an exact HTTP 200 is accepted here, not
                        // NetUtils.isSuccessResponseCode as in the other overload. A parse failure
                        // gives code -1, so isOk stays false while the parse-error msg is still
                        // reported.
                        if (code == 200) {
                            ChangePasswordCallResult callResult = (ChangePasswordCallResult) pResultData;
                            if ( callResult != null &&  callResult.code  == 0) {
                                isOk = true;
                            }
                            // The server message replaces the default even when code is non-zero,
                            // so the caller sees the server's reason for a rejection.
                            if (callResult != null) {
                                msg = callResult.msg;
                            }
                        }
                        if (changeResultCallBack != null) {
                            changeResultCallBack.callback(isOk, msg);
                        }
                    }
                }).build().execute();
    }
    /**
     * 修改密码
      * @param context 上下文
     * @param oldpassword  原密码
     * @param newpassword  新密码
     */
    public void changePassword(final Context context, String oldpassword, String newpassword, final SigninCallBack changeResultCallBack) {
        // Reads the sign-in cookie stored for the current account; setHeader below sends it with
        // the request.
        String cookie = Account.getExistedInstance().getUserInfo(Account.INFOKEY_SIGNINCOOKIE, context);
        new HttpTransactionBuilder(context)
                .setURL("https://login.example/clientapi/password")
                .putParam("password", oldpassword)
                .putParam("password_new", newpassword)
                .setHeader(cookie)
                .setParseTo(SigninCallResult.class)
                .setCallback(new HttpCallback() {
                    @Override
                    public void callback(int code, ResponseCluster pResultData) {
                        boolean getSuccess = false;
                        String msg = "网络连接失败，请重试";
                        boolean success = NetUtils.isSuccessResponseCode(code);
                        if (success) {
                            SigninCallResult callResult = (SigninCallResult) pResultData;
                            if (callResult != null) {
                                if (callResult.isOk()) {
                                    getSuccess = true;
                                    // The returned cookie is stored only on success; on failure
                                    // the stored cookie is left as it was.
                                    saveSigninCookie(callResult.signinCookie, context);
                                }
                                msg = callResult.msg;
                            }
                        }
                        if (changeResultCallBack != null) {
                            changeResultCallBack.callback(getSuccess, msg);
                        }
                    }
                }).build().execute();
    }
}
