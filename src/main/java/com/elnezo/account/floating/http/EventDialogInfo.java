/*
 * Holds a dialog's title, content and two content URLs copied from a JSON object; optString turns
 * absent keys into empty strings rather than null.
 */
package com.elnezo.account.floating.http;

import org.json.JSONObject;

public class EventDialogInfo {

    public String title;
    public String content;
    public String contentUrl;
    public String contentUrlLand;

    public void parseObject(JSONObject info) {
        this.title = info.optString("title");
        this.content = info.optString("content");
        this.contentUrl = info.optString("contentUrl");
        this.contentUrlLand = info.optString("contentUrlLand");
    }
}
