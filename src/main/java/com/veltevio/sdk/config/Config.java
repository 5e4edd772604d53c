/*
 * Mutable static holders for the game's app id and key, empty strings until set.
 */
package com.veltevio.sdk.config;

/**
 * 游戏的appid/appkey, initSdk时记录
 */
public class Config {
    public static String CP_APP_ID = "";
    public static String CP_APP_KEY = "";
}
