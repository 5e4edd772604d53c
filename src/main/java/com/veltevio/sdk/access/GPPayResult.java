/*
 * Holds a payment's error code, and toString prints it for logs.
 */
package com.veltevio.sdk.access;

public class GPPayResult {
    // 0 成功, 1000 其他错误 (其余码见游戏侧)
    public int mErrCode;

    @Override
    public String toString() {
        return "GPPayResult{mErrCode=" + mErrCode + "}";
    }
}
