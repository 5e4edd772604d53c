/*
 * Global debug switch kept as a mutable static flag, false initially.
 */
package com.veltevio.sdk.config;

/**
 * 调试开关: 打开时输出详细日志和提示
 */
public class CheckList {
    public static boolean isLogOpen = false;
}
