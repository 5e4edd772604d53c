package com.tencent.mm.sdk.modelpay;

/** Stand-in for the old WeChat SDK's pay request: its fields only. */
public class PayReq {

    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
    public Options options;

    public static class Options {
        public String callbackClassName;
        public int callbackFlags;
    }
}
