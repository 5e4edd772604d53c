package com.veltevio.sdk.https.base;

/**
 * 请求回调, 在请求线程上调用
 */
public interface IProtoRequestListener {

    /**
     * @param key      http状态码
     * @param response 返回的json字符串
     */
    void onSuccess(int key, Object response);

    void onFailure(int key, Object response);

    void onNetException();
}
