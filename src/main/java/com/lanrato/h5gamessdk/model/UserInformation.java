/*
 * Process-wide holder of the game id, which the game sets, and of the current User object.
 */
package com.lanrato.h5gamessdk.model;

/**
 * 游戏和当前用户的信息
 */
public class UserInformation {

    private static UserInformation instance;

    /** 游戏id，由游戏设置 */
    private String appid;
    /**
     * Created with the holder and never replaced. getmUser returns this same object each time, so
     * callers change it in place.
     */
    private User mUser = new User();

    private UserInformation() {
    }

    public static synchronized UserInformation getInstance() {
        if (instance == null) {
            instance = new UserInformation();
        }
        return instance;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public User getmUser() {
        return mUser;
    }

    /**
     * 当前用户
     */
    public static class User {

        /** 是否成年（实名认证） */
        private boolean adult;

        /**
         * adult stays false until this is called.
         */
        public void setAdult(boolean adult) {
            this.adult = adult;
        }
    }
}
