/*
 * Contract for a request that can be executed and paged, exposing its page counter and key word.
 */
package com.elnezo.http;

/**
 * 对应http的post请求或者get请求
 * 
 */
public interface HttpTransaction {

    void execute();

    void executeNextPage();//执行下一页

    int getCurrentPage();//当前进行中的页码

    boolean isFastConnection();//是否是快速访问(网速与手机信号)

    void moveToNextPage();//移动控制到下一页

    String getKeyWord();

    void moveToFirstPage();//跳转到第一页
}
