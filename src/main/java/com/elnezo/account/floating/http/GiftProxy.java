/*
 * Builds and executes the two gift requests, the gift list and the gift code, each posting the
 * encoded data string with the platform constant to its own endpoint. Callback and response class
 * come from the caller; GiftController passes GiftCallResult for the list and
 * RefreshGiftCallResult for the code. No state is kept between calls.
 */
package com.elnezo.account.floating.http;

import android.content.Context;

import com.elnezo.http.HttpCallback;
import com.elnezo.http.HttpTransactionBuilder;
import com.elnezo.http.PhoneData;
import com.elnezo.http.ResponseCluster;

public class GiftProxy {


    public GiftProxy() {

    }

    /**
     * 获取礼包列表
     */
    public void getGift(String datas, HttpCallback callBack, Context context, Class<? extends ResponseCluster> clazz) {
        new HttpTransactionBuilder(context)
                .setURL("https://api.example/index.php?c=sdkApi&d=getGiftList")
                .putParam("data", datas)
                .putParam("platform", PhoneData.PLATFORM)
                .setParseTo(clazz)
                .setCallback(callBack)
                .build().execute();
    }


    public void refreshGift(String datas, HttpCallback callBack, Context context, Class<? extends ResponseCluster> clazz) {
        new HttpTransactionBuilder(context)
                .setURL("https://api.example/index.php?c=sdkApi&d=getGiftCode")
                .putParam("data", datas)
                .putParam("platform", PhoneData.PLATFORM)
                .setParseTo(clazz)
                .setCallback(callBack)
                .build().execute();
    }

}
