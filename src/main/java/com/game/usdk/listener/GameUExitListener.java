package com.game.usdk.listener;

public interface GameUExitListener {

    void exitSuccess();

    /**
     * The game goes on: the exit was cancelled (the platform's code).
     */
    void exitFail(int code, String msg);
}
