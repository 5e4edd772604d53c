package com.zaltedex.smc.sdk.common.enums;

/** Stand-in for the SMC payment SDK's environment stage. */
public enum Stage {
    PROD
}
