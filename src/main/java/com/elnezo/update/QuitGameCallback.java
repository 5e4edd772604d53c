/*
 * Single-method interface for a callback that quits the game.
 */
package com.elnezo.update;

/**
 * 退出游戏的回调接口
 */
public interface QuitGameCallback {
	public void quitGame();
}
