/*
 * Callback interface that receives the result of SDK initialization.
 */
package com.veltevio.sdk.access;

public interface IGPSDKInitObsv {

    void onInitFinish(GPSDKInitResult initResult);
}
