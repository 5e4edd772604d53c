/*
 * Holds one public result code for the SDK's exit flow.
 */
package com.veltevio.sdk.access;

public class GPExitResult {
    // 1 退出, 7 关闭对话框
    public int mResultCode;
}
