/*
 * Signs the user out through an inner subclass that exposes Account's signOut, passing the given
 * context along.
 */
package com.elnezo.account;

import android.content.Context;

import com.elnezo.account.model.Account;

public class SignOutController {
  public void signOut(Context context) {
    AccountSignOutProxy proxy = new AccountSignOutProxy();
    proxy.signOutProxy(context);
  }

  class AccountSignOutProxy extends Account {
    public void signOutProxy(Context context) {
      signOut(context);
    }
  }
}
