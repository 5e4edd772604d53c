/*
 * Callback interface that receives the result of a login or re-login attempt.
 */
package com.veltevio.sdk.access;

public interface IGPUserObsv {

    void onFinish(GPUserResult result);
}
