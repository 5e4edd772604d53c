/*
 * Reports the outcome of sign-in; Platform sends loginFail with -1 on a network error.
 */
package com.game.usdk.listener;

import com.game.usdk.model.GameUser;

public interface GameULoginListener {

    void loginSuccess(GameUser user);

    void loginFail(int code, String message);
}
