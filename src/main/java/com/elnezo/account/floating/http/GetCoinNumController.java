/*
 * Fetches the current user's coin count and reports success, message and count to a
 * GetResultCallback. It builds its own payload: the stored game id becomes SDK info, which is
 * wrapped under sdkInfo and encoded with DataUtils.strCode. The payload and the stored sign-in
 * cookie then go out through SigninProxy. If the payload cannot be built, no request is made and
 * the callback gets false, a fixed failure message and 0.
 */
package com.elnezo.account.floating.http;

import android.content.Context;
import android.text.TextUtils;

import com.elnezo.account.floating.utils.PreferenceManager;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.CoinCallResult;
import com.elnezo.http.DataUtils;
import com.elnezo.http.HttpCallback;
import com.elnezo.http.NetUtils;
import com.elnezo.http.ResponseCluster;
import com.elnezo.http.SigninProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCoinNumController   {

      /**
         * 操作得到的结果回调
         */
        public interface GetResultCallback {
            /**
             * @param isOk 返回是否得到
             * @param msg  返回操作结果消息
             */
            void getResult(boolean isOk, String msg, int coinNum);
        }

        /**
         * 获取当前用户金币数量
         *
         * @param mContext       上下文
         * @param callback       回调
         */
        public void getCoinNum(final Context mContext, final GetResultCallback callback) {
            // The cookie is passed to the proxy separately from the encoded data rather than
            // inside it.
            String cookie = Account.getExistedInstance().getUserInfo(Account.INFOKEY_SIGNINCOOKIE, mContext);
            // A new proxy for each call; this controller keeps no proxy field.
            SigninProxy proxy = new SigninProxy();

            // Stays null if building the JSON throws, which sends control to the failure branch
            // below.
            String datas = null;
            try {
                PreferenceManager preferenceManager = new PreferenceManager(mContext);
                String gameId = preferenceManager.getGameId();
                JSONObject rootObject = new JSONObject();
                JSONObject sdkInfo = DataUtils.getSDKInfo(gameId, mContext);
                rootObject.put("sdkInfo", sdkInfo);
                datas = DataUtils.strCode(rootObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(datas)) {
                proxy.getCoinNum(datas, cookie, new HttpCallback() {
                    @Override
                    public void callback(int code, ResponseCluster pResultData) {
                        boolean getSuccess = false;
                        String msg = "网络连接失败，请重试";
                        // coinNum defaults to 0, so a transport failure reports zero coins. A
                        // parsed reply passes its coinNum through even when isOk is false.
                        int coinNum = 0;
                        boolean success = NetUtils.isSuccessResponseCode(code);
                        if (success) {
                            CoinCallResult callResult = (CoinCallResult) pResultData;
                            if (callResult != null) {
                                if (callResult.isOk()) {
                                    getSuccess = true;
                                }
                                msg = callResult.msg;
                                coinNum = callResult.coinNum;
                            }
                        }
                        getCallBack(callback, getSuccess, msg, coinNum);
                    }
                }, mContext, CoinCallResult.class);
            } else {
                getCallBack(callback, false, "获取失败", 0);
            }
        }

    /**
     * 数据回调
     */
    private void getCallBack(GetResultCallback callback, boolean isOk, String msg, int coinNum) {
        if (callback != null) {
            callback.getResult(isOk, msg, coinNum);
        }
    }

}
