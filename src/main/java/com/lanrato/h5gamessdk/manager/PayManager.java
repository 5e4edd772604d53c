/*
 * Holds one public flag, isGoPay, on a lazily created shared instance. It starts false, and any
 * code may read or set it.
 */
package com.lanrato.h5gamessdk.manager;

/**
 * 支付状态
 */
public class PayManager {

    private static PayManager instance;

    /** 是否正在去支付 */
    public boolean isGoPay = false;

    private PayManager() {
    }

    public static synchronized PayManager getInstance() {
        if (instance == null) {
            instance = new PayManager();
        }
        return instance;
    }
}
