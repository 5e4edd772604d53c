package com.taldario.androidegret;

import org.json.JSONObject;

/**
 * One purchase the game asks for: the order JSON and the values taken from it.
 */
public class PayInfo {

    public String cost;
    public String itemName;
    // the game's order id
    public String id;
    public String itemId;
    public JSONObject orderInfo;
}
