package com.zaltedex.smc.sdk.callback;

/** Stand-in for the SMC payment SDK's result callback: the result JSON of a payment. */
public interface IDispatcherCallback {

    void onFinished(String resultJson);
}
