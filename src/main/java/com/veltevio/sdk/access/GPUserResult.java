package com.veltevio.sdk.access;

public class GPUserResult {
    // 0 成功, 1 失败
    public int mErrCode;
}
