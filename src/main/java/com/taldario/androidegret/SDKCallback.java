package com.taldario.androidegret;

/**
 * An answer to the game: code 0 ok, 2 logged out / restart / exit, others failures.
 */
public interface SDKCallback<T> {

    void callback(int code, T data);
}
