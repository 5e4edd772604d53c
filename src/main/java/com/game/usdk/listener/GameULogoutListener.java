/*
 * Reports the outcome of logout; the base Platform.logout clears its user, then reports success.
 */
package com.game.usdk.listener;

public interface GameULogoutListener {

    void logoutSuccess();

    void logoutFail(int code, String message);
}
