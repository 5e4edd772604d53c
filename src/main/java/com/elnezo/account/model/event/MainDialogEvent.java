/*
 * Holds one public success flag, false until a caller sets it.
 */
package com.elnezo.account.model.event;

public class MainDialogEvent {
	public boolean success = false;
}
