package com.veltevio.sdk.access;

import com.veltevio.sdk.bridge.GPApiWrapper;

public class GPApiFactory {

    public static IGPApi getGPApi() {
        return GPApiWrapper.getInstance();
    }
}
