package com.lidroid.xutils.exception;

/** Stand-in for the xUtils 2 request failure. */
public class HttpException extends Exception {

    public HttpException(String message) {
        super(message);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}
