/*
 * Plain holder for a signed-in user's ID and name strings.
 */
package com.drareria.user;

public class User {
    public String uId;      // 登录后的用户ID
    public String uName;   // 用户名
}
