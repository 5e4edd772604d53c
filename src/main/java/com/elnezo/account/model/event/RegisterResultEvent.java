/*
 * Holds a success flag, false by default, and a msg, null by default.
 */
package com.elnezo.account.model.event;

public class RegisterResultEvent {
	public boolean success = false;
	public String msg = null;
}
