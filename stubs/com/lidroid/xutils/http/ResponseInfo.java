package com.lidroid.xutils.http;

/** Stand-in for the xUtils 2 response: the downloaded result. */
public class ResponseInfo<T> {

    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
