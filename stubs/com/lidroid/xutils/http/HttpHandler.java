package com.lidroid.xutils.http;

/** Stand-in for the xUtils 2 request handle: cancels a running download. */
public class HttpHandler<T> {

    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
