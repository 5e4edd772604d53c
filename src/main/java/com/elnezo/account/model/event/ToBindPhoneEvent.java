/*
 * Empty class with no fields; its type alone carries meaning.
 */
package com.elnezo.account.model.event;

public class ToBindPhoneEvent {
	
}
