/*
 * Sends connectivity broadcasts on to EventBus as a NetworkConnEvent. Its isConnected comes from a
 * fresh check of the active network, not from the intent extras.
 */
package com.elnezo.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elnezo.util.Utils;

import de.greenrobot.event.EventBus;

/**
 * 下载界面打开期间注册的网络变化广播: 网络断开或恢复时发出NetworkConnEvent, 注册时立即收到的粘性广播不算
 */
public class NetworkConnReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (isInitialStickyBroadcast()) {
			return;
		}
		NetworkConnEvent event = new NetworkConnEvent();
		event.isConnected = Utils.isNetworkAvailable(context);
		EventBus.getDefault().post(event);
	}
}
