/*
 * Receives a single flag telling whether a sign-out request succeeded.
 */
package com.drareria.user;

public interface SignoutCallback {
    public void signOutResult(boolean isSuccess);
}
