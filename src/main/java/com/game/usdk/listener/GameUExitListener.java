package com.game.usdk.listener;

public interface GameUExitListener {

    void exitSuccess();
}
