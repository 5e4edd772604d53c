/*
 * Holds one public int orientation, zero until a caller sets it.
 */
package com.elnezo.account.model.event;

public class ConfigurationEvent {

	public int orientation;
}
