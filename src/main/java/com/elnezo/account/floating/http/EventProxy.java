/*
 * Builds and at once executes the two event requests, each posting the encoded data string and the
 * platform constant. The caller picks the callback and the response class. GetEventController
 * pairs getEvent with EventCallResult and getEventDialog with EventDialogCallResult. The proxy
 * keeps no state between calls.
 */
package com.elnezo.account.floating.http;

import android.content.Context;

import com.elnezo.http.HttpCallback;
import com.elnezo.http.HttpTransactionBuilder;
import com.elnezo.http.PhoneData;
import com.elnezo.http.ResponseCluster;

public class EventProxy {

    public EventProxy() {
    }

    public void getEvent(String datas, HttpCallback callBack, Context context, Class<? extends ResponseCluster> clazz) {
        new HttpTransactionBuilder(context)
                .setURL("http://api.example/index.php?c=sdkApi&d=getPayActivityPage")
                .putParam("data", datas)
                .putParam("platform", PhoneData.PLATFORM)
                .setParseTo(clazz)
                .setCallback(callBack)
                .build().execute();
    }

    public void getEventDialog(String datas, HttpCallback callBack, Context context, Class<? extends ResponseCluster> clazz) {
        new HttpTransactionBuilder(context)
                .setURL("http://api.example/index.php?c=sdkApi&d=getPayNotice")
                .putParam("data", datas)
                .putParam("platform", PhoneData.PLATFORM)
                .setParseTo(clazz)
                .setCallback(callBack)
                .build().execute();
    }

}
