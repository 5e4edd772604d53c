/*
 * Holds one public int result, zero until a caller sets it.
 */
package com.elnezo.account.model.event;

public class UnionPayFinishEvent {
	public int result;
}
