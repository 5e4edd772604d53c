package com.drareria.user;

public interface SigninCallback {
	  /**
     * 登录结果回调
     * @param signin 是否已登录
     * @param user 已登录时的用户信息，否则为null
     */
    public void signInResult(boolean signin, User user);

}
