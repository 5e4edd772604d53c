/*
 * Holds a single cookie string and has no behavior of its own.
 */
package com.elnezo.account.model;

/**
 * 登录cookie返回
 * 
 */
public class SigninCookie {

	public String cookie;

}
