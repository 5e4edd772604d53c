/*
 * Empty implementation of the method-less PluginHelper interface.
 */
package com.veltevio.sdkf.helper;

public class DefaultPluginHelper implements PluginHelper {
}
