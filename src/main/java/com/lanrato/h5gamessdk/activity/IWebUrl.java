package com.lanrato.h5gamessdk.activity;

/**
 * 标记打开网页的界面
 */
public interface IWebUrl {
}
