/*
 * Fetches the gift list and requests a gift code through GiftProxy, reporting each to one of the
 * two methods of a GiftCallback. Both paths skip the request on an empty data string. They check
 * the transport code with NetUtils before reading the parsed reply. The list result becomes a
 * boolean from body code 0. The gift-code result keeps the raw body code, so callers can tell
 * apart cases such as 4, which RefreshGiftCallResult also treats as carrying a gift code.
 */
package com.elnezo.account.floating.http;

import android.content.Context;
import android.text.TextUtils;

import com.elnezo.http.HttpCallback;
import com.elnezo.http.NetUtils;
import com.elnezo.http.ResponseCluster;

import java.util.ArrayList;
import java.util.List;

public class GiftController {

    /**
     * 操作得到的结果回调
     */
    public interface GiftCallback {
        /**
         * @param isOk 返回是否得到
         * @param msg  返回操作结果消息
         */
        void giftResult(boolean isOk, String msg, List<GiftInfo> infos);

        /**
         * @param code      返回是否得到
         * @param msg       返回操作结果消息
         * @param giftCode  返回礼包码
         * @param giftSend  礼包已领取数量
         * @param giftTotal 礼包总数量
         */
        void refreshGiftResult(int code, String msg, String giftCode, int giftSend, int giftTotal);

    }


    /**
     * Shared by getGift and refreshGift; GiftProxy holds no state.
     */
    private GiftProxy proxy = new GiftProxy();

    public void getGift(final Context context, String datas, final GiftCallback callback) {
        if (!TextUtils.isEmpty(datas)) {
            proxy.getGift(datas, new HttpCallback() {
                @Override
                public void callback(int code, ResponseCluster pResultData) {
                    boolean checkSuccess = false;
                    String msg = "网络连接失败，请重试";
                    // The default on transport failure is an empty list. On success it is replaced
                    // by the reply's own list, which is empty unless the body code was 0. The
                    // empty-input path passes null instead.
                    List<GiftInfo> infos = new ArrayList<GiftInfo>();
                    boolean success = NetUtils.isSuccessResponseCode(code);
                    if (success) {
                        GiftCallResult gift = (GiftCallResult) pResultData;
                        checkSuccess = gift.code == 0;
                        msg = gift.msg;
                        infos = gift.infos;
                    }
                    giftCallBack(callback, checkSuccess, msg, infos);
                }
            }, context, GiftCallResult.class);
        } else {
            giftCallBack(callback, false, "用户名不存在", null);
        }
    }

    public void refreshGift(final Context context, String datas, final GiftCallback callback) {
        if (!TextUtils.isEmpty(datas)) {
            proxy.refreshGift(datas, new HttpCallback() {
                @Override
                public void callback(int code, ResponseCluster pResultData) {
                    String msg = "网络连接失败，请重试";
                    // -1 marks every numeric field as unknown when the transport fails or the
                    // input is empty. After a parsed reply, giftSend and giftTotal hold the server
                    // values (0 if absent), and giftCode is set only for body codes 0 and 4.
                    int resultCode = -1;
                    int giftSend = -1;
                    int giftTotal = -1;
                    String giftCode = null;
                    boolean success = NetUtils.isSuccessResponseCode(code);
                    if (success) {
                        RefreshGiftCallResult callResult = (RefreshGiftCallResult) pResultData;
                        resultCode = callResult.code;
                        msg = callResult.msg;
                        giftCode = callResult.giftCode;
                        giftSend = callResult.giftSend;
                        giftTotal = callResult.giftTotal;
                    }
                    refreshCallBack(callback, resultCode, msg, giftCode, giftSend, giftTotal);
                }
            }, context, RefreshGiftCallResult.class);
        } else {
            refreshCallBack(callback, -1, "用户名或礼包不存在", null, -1, -1);
        }
    }

    /**
     * 数据回调
     */
    private void giftCallBack(GiftCallback callback, boolean isOk, String msg, List<GiftInfo> infos) {
        if (callback != null) {
            callback.giftResult(isOk, msg, infos);
        }
    }

    private void refreshCallBack(GiftCallback callback, int code, String msg, String giftCode, int giftSend, int giftTotal) {
        if (callback != null) {
            callback.refreshGiftResult(code, msg, giftCode, giftSend, giftTotal);
        }
    }
}
