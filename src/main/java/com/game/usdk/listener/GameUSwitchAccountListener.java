package com.game.usdk.listener;

/**
 * Told when the platform's own account screens log the player out.
 */
public interface GameUSwitchAccountListener {

    void logoutSuccess();

    void logoutFail(int code, String message);
}
