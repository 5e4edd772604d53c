/*
 * Marker interface with no methods; DefaultPluginHelper implements it.
 */
package com.veltevio.sdkf.helper;

public interface PluginHelper {
}
