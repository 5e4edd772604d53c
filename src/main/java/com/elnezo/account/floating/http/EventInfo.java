/*
 * Holds the single url read from an event's info object; a missing key gives an empty string.
 */
package com.elnezo.account.floating.http;

import org.json.JSONObject;

public class EventInfo {

    public String url;


    public void parseObject(JSONObject info) {
        this.url = info.optString("url");
    }
}
