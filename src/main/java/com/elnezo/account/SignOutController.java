package com.elnezo.account;

import android.content.Context;

import com.elnezo.account.model.Account;

public class SignOutController {
  public void signOut(Context context) {
    AccountAignOutProxy proxy = new AccountAignOutProxy();
    proxy.signOutProxy(context);
  }

  class AccountAignOutProxy extends Account {
    public void signOutProxy(Context context) {
      signOut(context);
    }
  }
}
