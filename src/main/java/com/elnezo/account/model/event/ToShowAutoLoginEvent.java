/*
 * No fields; its only member is an empty no-argument constructor.
 */
package com.elnezo.account.model.event;

public class ToShowAutoLoginEvent {

    public ToShowAutoLoginEvent() {
    }
}
