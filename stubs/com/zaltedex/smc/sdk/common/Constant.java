package com.zaltedex.smc.sdk.common;

import com.zaltedex.smc.sdk.common.enums.Stage;

/** Stand-in for the SMC payment SDK's settings: the production stage and its client version URL. */
public class Constant {

    public static Stage getTargetStage() {
        return Stage.PROD;
    }

    /** JSON with "url-release", the payment client's APK. */
    public static String getAPKVersionURL() {
        return "http://downloads.example/smc/version.json";
    }
}
