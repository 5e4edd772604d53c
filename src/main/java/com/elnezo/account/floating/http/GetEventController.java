/*
 * Requests the pay-activity page and the pay-notice dialog through EventProxy and hands each
 * result to its own callback interface. Each path rejects an empty data string without making a
 * request. It then checks the transport code with NetUtils and reads body code 0 as success.
 * Private helpers deliver the results and skip them when no callback is given.
 */
package com.elnezo.account.floating.http;

import android.content.Context;
import android.text.TextUtils;

import com.elnezo.http.HttpCallback;
import com.elnezo.http.NetUtils;
import com.elnezo.http.ResponseCluster;

public class GetEventController {

    /**
     * 操作得到的结果回调
     */
    public interface GetEventCallback {
        /**
         * @param isOk 返回是否得到
         * @param msg  返回操作结果消息
         */
        void getResult(boolean isOk, String msg, EventInfo eventInfo);
    }

    /**
     * 操作得到的结果回调
     */
    public interface GetEventDialogCallback {
        /**
         * @param isOk 返回是否得到
         * @param msg  返回操作结果消息
         */
        void getEventDialogResult(boolean isOk, String msg, EventDialogInfo eventDialogInfo);
    }


    /**
     * Shared by both request methods; EventProxy holds no state.
     */
    private EventProxy proxy = new EventProxy();

    public void getEvent(final Context context, String datas, final GetEventCallback callback) {
        if (!TextUtils.isEmpty(datas)) {
            proxy.getEvent(datas, new HttpCallback() {
                @Override
                public void callback(int code, ResponseCluster pResultData) {
                    boolean getSuccess = false;
                    String msg = "网络连接失败，请重试";
                    // Starts as an empty EventInfo, so a transport failure still gives the
                    // callback a non-null object. A parsed reply replaces it with event.eventInfo,
                    // which is null when the body code was non-zero. The empty-input branch passes
                    // null, so callers may get null or an empty object on failure.
                    EventInfo eventInfo = new EventInfo();
                    boolean success = NetUtils.isSuccessResponseCode(code);
                    if (success) {
                        EventCallResult event = (EventCallResult) pResultData;
                        if (event != null) {
                            // A parse failure inside EventCallResult sets code -1, so it arrives
                            // here as a failure carrying the parse-error message.
                            if (event.code == 0) {
                                getSuccess = true;
                            }
                            msg = event.msg;
                            eventInfo = event.eventInfo;
                        }
                    }
                    getCallBack(callback, getSuccess, msg, eventInfo);
                }
            }, context, EventCallResult.class);
        } else {
            // The empty-input path reports failure synchronously on the caller's thread, before
            // any network work.
            getCallBack(callback, false, "获取失败", null);
        }
    }

    public void getEventDialog(final Context context, String datas, final GetEventDialogCallback callback) {
        if (!TextUtils.isEmpty(datas)) {
            proxy.getEventDialog(datas, new HttpCallback() {
                @Override
                public void callback(int code, ResponseCluster pResultData) {
                    boolean getSuccess = false;
                    String msg = "网络连接失败，请重试";
                    // Same defaulting as getEvent: an empty EventDialogInfo on transport failure,
                    // and null when the body code is non-zero or the input is empty.
                    EventDialogInfo eventDialogInfo = new EventDialogInfo();
                    boolean success = NetUtils.isSuccessResponseCode(code);
                    if (success) {
                        EventDialogCallResult event = (EventDialogCallResult) pResultData;
                        if (event != null) {
                            if (event.code == 0) {
                                getSuccess = true;
                            }
                            msg = event.msg;
                            eventDialogInfo = event.eventDialogInfo;
                        }
                    }
                    getDialogCallBack(callback, getSuccess, msg, eventDialogInfo);
                }
            }, context, EventDialogCallResult.class);
        } else {
            getDialogCallBack(callback, false, "获取失败", null);
        }
    }

    /**
     * 数据回调
     */
    private void getCallBack(GetEventCallback callback, boolean isOk, String msg, EventInfo eventInfo) {
        if (callback != null) {
            callback.getResult(isOk, msg, eventInfo);
        }
    }

    /**
     * 数据回调
     */
    private void getDialogCallBack(GetEventDialogCallback callback, boolean isOk, String msg, EventDialogInfo eventDialogInfo) {
        if (callback != null) {
            callback.getEventDialogResult(isOk, msg, eventDialogInfo);
        }
    }
}
