/*
 * Wraps either a raw JSON string or an already parsed JSONObject, depending on which constructor
 * is used.
 */
package com.taldario.androidegret;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSONMessage {

    public JSONMessage(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
    public JSONMessage(String message) {
        this.message = message;
    }
    public String message;
    public JSONObject jsonObject;

    /**
     * Parses only message, never jsonObject. It returns null when message is null, the text is
     * malformed, or the first value is not an object; for example, "[1]" fails the cast and is
     * caught by the Throwable branch.
     */
    public JSONObject toJSON(){
        JSONObject jsonData = null;
        if(message != null) {
            JSONTokener jsonParser = new JSONTokener(message);
            try {
                jsonData = (JSONObject) jsonParser.nextValue();// 此处就是返回的json数据。
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Throwable e) {
                // any other failure, e.g. a value that is not an object, yields null
            }
        }
        return jsonData;
    }

    @Override
    public String toString() {
        // Reflects jsonObject only, so an instance built from a string prints as null.
        if(jsonObject != null) {
            return jsonObject.toString();
        }
        return null;
    }
}
