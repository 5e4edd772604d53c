/*
 * Fixed pair of account name and password, as written to the saved account list by
 * ApplicationPrefUtils.addAccount.
 */
package com.lanrato.h5gamessdk.model;

/**
 * 登录过的帐号
 */
public class Account {

    private String account;
    private String pwd;

    public Account(String account, String pwd) {
        this.account = account;
        this.pwd = pwd;
    }

    public String getAccount() {
        return account;
    }

    public String getPwd() {
        return pwd;
    }
}
