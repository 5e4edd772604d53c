/*
 * Callback interface that receives the result of a finished payment.
 */
package com.veltevio.sdk.access;

public interface IGPPayObsv {

    void onPayFinish(GPPayResult payResult);
}
