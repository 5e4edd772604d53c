/*
 * Holds endpoint URLs as string constants; URL_SIGNUP and SIGNUPURL hold the same address, and
 * every constant except URL_SIGNIN_NEW uses plain http.
 */
package com.elnezo.http;

public class Constants {
    public final static String URL_SIGNIN = "http://zhushou.example/index.php?c=sdkApi&d=login";
    public final static String URL_SIGNUP = "http://zhushou.example/index.php?c=sdkApi&d=reg";
    public final static String SIGNUPURL = "http://zhushou.example/index.php?c=sdkApi&d=reg";
    public final static String SMSURL = "http://zhushou.example/index.php?c=memberApi&d=sendSmsCode";
    public final static String URL_QQ = "http://zhushou.example/index.php?c=member&d=qqLogin";
    public final static String URL_CHECKUSERNAME = "http://zhushou.example/index.php?c=sdkApi&d=checkName";

    //new url
    public final static String URL_SIGNIN_NEW = "https://passport.example/clientapi/login";
}
