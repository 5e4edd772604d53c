/*
 * Callback interface that receives the outcome of an exit request.
 */
package com.veltevio.sdk.access;

public interface IGPExitObsv {

    void onExitFinish(GPExitResult exitResult);
}
