package com.zaltedex.smc.sdk.callback;

import org.json.JSONObject;

/**
 * Stand-in for the SMC payment SDK's payment callback: a result JSON with "code" "0" is a
 * success; the JSON is handed to onPaymentFinished.
 */
public abstract class AbstractPaymentCallback implements IDispatcherCallback {

    private boolean success;

    @Override
    public void onFinished(String resultJson) {
        try {
            success = "0".equals(new JSONObject(resultJson).optString("code"));
        } catch (Exception e) {
            success = false;
        }
        onPaymentFinished(resultJson);
    }

    protected boolean isSuccess() {
        return success;
    }

    protected abstract void onPaymentFinished(String resultJson);
}
