/*
 * Holds request identifiers as mutable statics and a lazily created singleton that caches the
 * device IMEI and Wi-Fi MAC. getInstance builds the instance with the first Context it receives
 * and re-queries the system services whenever either value is still empty, so later calls can fill
 * in values that were missing earlier.
 */
package com.elnezo.http;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class PhoneData {

    private transient Context mContext;

	public static String SDKVERSION = "3.5";

	public static int SDKVERSIONCODE = 35;

	public static String PLATFORM = "GP";

	public static String BELONG = "game_sdk";

	public static String MID = "andsy";

	public String IMEI = "";

    public String MAC = "";

    private static PhoneData data;

	private PhoneData(Context context){
		this.mContext = context;
		initData();
	}

	public static PhoneData getInstance(Context context){
		if(data == null)
			data = new PhoneData(context);
        if (!data.isInit()){
            data.initData();
        }
		return data;
	}

    private boolean isInit() {
        // Both values must be non-empty, so a device lacking either is queried again on every
        // getInstance.
        return !TextUtils.isEmpty(IMEI) && !TextUtils.isEmpty(MAC);
    }

    private void initData() {
        initIMEI();
        initMAC();
    }

    private void initIMEI(){
        TelephonyManager mTm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        IMEI = (mTm.getDeviceId() == null ? "" : mTm.getDeviceId());
    }

    private void initMAC() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // The MAC is trimmed and lowercased; a null address becomes the empty string.
        MAC = wifiManager.getConnectionInfo().getMacAddress() == null ? "" : wifiManager.getConnectionInfo().getMacAddress().trim().toLowerCase();
    }
}
