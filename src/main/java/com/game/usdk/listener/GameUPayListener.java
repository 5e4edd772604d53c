/*
 * Reports the outcome of payment; Platform.pay sends payFail with -1 on a network error, else the
 * server's code.
 */
package com.game.usdk.listener;

public interface GameUPayListener {

    void paySuccess();

    void payFail(int code, String message);
}
