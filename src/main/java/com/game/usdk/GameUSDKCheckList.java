/*
 * Holds one process-wide debug switch, off until code sets it.
 */
package com.game.usdk;

public class GameUSDKCheckList {

    public static boolean isDebug = false;
}
