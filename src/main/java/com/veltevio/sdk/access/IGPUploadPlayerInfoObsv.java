/*
 * Callback interface that receives the result of uploading the player's role information.
 */
package com.veltevio.sdk.access;

public interface IGPUploadPlayerInfoObsv {

    void onUploadFinish(GPUploadPlayerInfoResult result);
}
