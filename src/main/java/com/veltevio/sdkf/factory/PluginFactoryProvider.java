/*
 * Returns one shared, empty PluginFactory created when the class loads.
 */
package com.veltevio.sdkf.factory;

public class PluginFactoryProvider {
    private static final PluginFactory sFactory = new PluginFactory() {
    };

    public static PluginFactory get() {
        return sFactory;
    }
}
