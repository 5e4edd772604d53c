/*
 * A plain set of public fields describing one purchase: item, price, count, order serial, player
 * and server. toString prints a subset for logging and leaves out the description, reserved text,
 * nickname, server name, rate and activity.
 */
package com.veltevio.sdk.access;

import android.app.Activity;

public class GPSDKGamePayment {
    public String mItemName;
    public String mPaymentDes;
    public float mItemPrice;
    public int mItemCount;
    /**
     * Keeps a reference to the activity, which toString does not print.
     */
    public Activity mCurrentActivity;
    public String mSerialNumber;
    public String mItemId;
    public String mReserved;
    public String mPlayerId;
    public String mPlayerNickName;
    public String mServerId;
    public String mServerName;
    public int mRate;

    @Override
    public String toString() {
        return "GPSDKGamePayment{mItemName=" + mItemName + ", mItemPrice=" + mItemPrice + ", mItemCount=" + mItemCount
                + ", mSerialNumber=" + mSerialNumber + ", mItemId=" + mItemId + ", mPlayerId=" + mPlayerId
                + ", mServerId=" + mServerId + "}";
    }
}
