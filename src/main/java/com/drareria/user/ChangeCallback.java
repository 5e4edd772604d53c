/*
 * Reports the outcome of an account switch as one of three codes, along with the resulting user.
 */
package com.drareria.user;

public interface ChangeCallback {
    int CHANGE_SUCCESS = 1;
    int CHANGE_FAIL = 2;
    int CHANGE_GIVEUP = 3;

    void changeResult(int changeCode, User user);
}
