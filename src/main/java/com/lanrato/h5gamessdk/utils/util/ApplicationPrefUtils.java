/*
 * Reads and writes the SDK's strings in a private shared-preferences file. The signed-in accounts
 * are kept there as a JSON array of {account, pwd} objects.
 */
package com.lanrato.h5gamessdk.utils.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrato.h5gamessdk.model.Account;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 保存的数据
 */
public class ApplicationPrefUtils {

    private static final String PREFS_NAME = "sq_h5_sdk";
    /** 登录过的帐号，最近的在前 */
    private static final String ACCOUNT_LIST = "account_list";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        // apply writes to disk in the background, but the next read sees the new value at once.
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * 把帐号放到帐号列表最前面，替换同名的帐号
     */
    public static void addAccount(Context context, Account account) {
        try {
            // An unset list reads as an empty array. A stored value that is not a JSON array ends
            // in the catch, and the saved list is left unchanged.
            JSONArray saved = new JSONArray(getString(context, ACCOUNT_LIST, "[]"));
            JSONArray accounts = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("account", account.getAccount());
            item.put("pwd", account.getPwd());
            accounts.put(item);
            // Old entries follow the new one, and any with the same account name are dropped, so
            // saving b onto [a, b, c] gives [b, a, c].
            for (int i = 0; i < saved.length(); i++) {
                if (!account.getAccount().equals(saved.getJSONObject(i).optString("account"))) {
                    accounts.put(saved.getJSONObject(i));
                }
            }
            setString(context, ACCOUNT_LIST, accounts.toString());
        } catch (JSONException e) {
            Logger.e("addAccount failed: " + e);
        }
    }
}
