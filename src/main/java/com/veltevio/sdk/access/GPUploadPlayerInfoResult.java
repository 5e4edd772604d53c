/*
 * A plain holder of one public int result code.
 */
package com.veltevio.sdk.access;

public class GPUploadPlayerInfoResult {
    // 0 成功
    public int mResultCode;
}
