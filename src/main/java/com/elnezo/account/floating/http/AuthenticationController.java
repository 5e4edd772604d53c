/*
 * Sends an authentication payload through AuthenticationProxy and turns the asynchronous reply
 * into a pass/fail flag and a message for an AuthenCallback. An empty payload never reaches the
 * network; the callback gets false at once. Both paths go through authencallback, which drops the
 * result when no callback was given.
 */
package com.elnezo.account.floating.http;

import android.content.Context;
import android.text.TextUtils;

import com.elnezo.account.model.CommonCallResult;
import com.elnezo.http.AuthenticationProxy;
import com.elnezo.http.HttpCallback;
import com.elnezo.http.NetUtils;
import com.elnezo.http.ResponseCluster;

public class AuthenticationController {

    /**
     * 操作得到的结果回调
     */
    public interface AuthenCallback {
        /**
         * @param isOk 返回是否得到
         * @param msg  返回操作结果消息
         */
        void authenCallback(boolean isOk, String msg);
    }


    /**
     * One proxy per controller instance, reused for every authentication call.
     */
    private AuthenticationProxy proxy = new AuthenticationProxy();

    public void authentication(final Context context, String datas, final AuthenCallback callback) {
        if (!TextUtils.isEmpty(datas)) {
            proxy.authentication(datas, new HttpCallback() {
                @Override
                public void callback(int code, ResponseCluster pResultData) {
                    boolean getSuccess = false;
                    String msg = "网络连接失败，请重试";
                    // Parsing happens only for a transport-level success code; any other code
                    // reports false with the default network-failure message.
                    boolean success = NetUtils.isSuccessResponseCode(code);
                    if (success) {
                        CommonCallResult callResult = (CommonCallResult) pResultData;

                        if (callResult != null) {
                            // Success here means a body code of 200, while the change-password
                            // payload call and the event calls treat 0 as success. Any other body
                            // code still passes the server msg through.
                            if (callResult.code == 200) {
                                getSuccess = true;
                            }
                            msg = callResult.msg;
                        }
                    }
                    authencallback(callback, getSuccess, msg);
                }
            }, context, CommonCallResult.class);
        } else {
            authencallback(callback, false, "认证失败");
        }
    }

    /**
     * 数据回调
     */
    private void authencallback(AuthenCallback callback, boolean isOk, String msg) {
        if (callback != null) {
            callback.authenCallback(isOk, msg);
        }
    }
}
