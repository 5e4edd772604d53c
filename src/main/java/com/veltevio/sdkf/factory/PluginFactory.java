/*
 * Marker interface with no methods, handed out by PluginFactoryProvider.
 */
package com.veltevio.sdkf.factory;

public interface PluginFactory {
}
