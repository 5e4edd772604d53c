/*
 * Parse target that a transaction tags with url and key word, fills with the body, then gives its
 * code.
 */
package com.elnezo.http;

/**
 * http请求返回结果的解析模型
 * 
 */
public interface ResponseCluster {

    void setResponseCode(int code);

    void setMsg(String msg);

    void fill(String businessData) throws Exception;

    void setUrl(String url);

    void setKeyWord(String keyWord);

    boolean hasMore();
}
