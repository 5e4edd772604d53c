/*
 * Static entry point a game calls to manage the floating window and to show an event page after an
 * optional update check. checkUpdateOrShowEventDialog either runs the update check, which requests
 * event info only when no update is needed, or requests event info straight away. The request
 * callback stores the title, content and URLs in static fields and posts SHOW_EVENT_ACTIVITY to
 * the shared handler, which starts EventActivity. mContext holds the last Activity passed to
 * showFloat, showEventdialog or checkUpdate, and the handler uses it, so one of those calls must
 * run before a message is handled.
 */
package com.elnezo.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.elnezo.account.floating.EventActivity;
import com.elnezo.account.floating.EventDialogManager;
import com.elnezo.account.floating.FloatManager;
import com.elnezo.account.floating.http.EventDialogInfo;
import com.elnezo.account.floating.http.GetEventController;
import com.elnezo.account.model.Account;
import com.elnezo.http.DataUtils;
import com.elnezo.update.QuitGameCallback;
import com.elnezo.update.UpdateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Game2345SDK {
	/**
	 * Message codes for the handler below: one launches the event page, the other shows the event
	 * tip.
	 */
	private static final int SHOW_EVENT_ACTIVITY = 1;
	private static final int SHOW_EVENT_TOAST = 2;

	/** 是否启动游戏活动 */
	public static boolean showEventdialog = false;
	/** 活动标题，游戏活动内容，游戏活动链接地址，游戏活动横屏地址 */
	private static String title, content, contentUrl, contentUrlLand;

	/**
	 * Static reference to the most recent Activity passed in; the handler uses it to read
	 * preferences and start EventActivity.
	 */
	private static Activity mContext;

	private static QuitGameCallback quitGameCallback;

	/**
	 * 注册退出游戏的回调函数
	 */
	public static void registQuitGameListener(QuitGameCallback callback) {
		Game2345SDK.quitGameCallback = callback;
	}

	/**
	 * 退出游戏
	 */
	public static void quitGame() {
		// Requires registQuitGameListener to have been called first, since otherwise the callback
		// field is null.
		Game2345SDK.quitGameCallback.quitGame();
	}

	/** 展示悬浮框接口，登录后调用 */
	public static void showFloat(Activity context) {
		mContext = context;

		// The float is created only when a local account is signed in.
		if ((Account.getExistedInstance().isLocalAccountSignin(context))) {
			FloatManager.getFloatManager(mContext).createView();
			if (!TextUtils.isEmpty(EventDialogManager.eventContent)) {
				// If event content was already loaded, the tip appears 2000 ms later through the
				// handler.
				handler.sendEmptyMessageDelayed(SHOW_EVENT_TOAST, 2000);
			}
		}
	}

	/** 移除悬浮框接口 */
	public static void removeFloat(Activity context) {
		FloatManager.getFloatManager(context).removeView();
	}

	/** 界面onPause时调用 */
	public static void onPause(Activity context) {
		// Pausing destroys the float rather than just removing it; onResume rebuilds it through
		// showFloat.
		destoryFloat(context);
	}

	/** 界面onResume时调用 */
	public static void onResume(Activity context) {
		showFloat(context);
	}

	/** 销毁 Float */
	public static void destoryFloat(Activity context) {
		FloatManager.getFloatManager(context).destroyFloat();
	}

	/**
	 * 判断游戏是否需要更新并跳转至更新界面显示 展示游戏活动 <br>
	 * 内部调用<br>
	 * checkUpdate<br>
	 * showEventdialog<br>
	 */
	public static void checkUpdateOrShowEventDialog(Activity context, boolean ifCheckUpdate, String gameId,
			int currentVersionCode) {
		// With the update check on, the event request happens only after UpdateUtils reports that
		// no update is needed.
		if (ifCheckUpdate) {
			checkUpdate(context, gameId, currentVersionCode);
		} else {
			showEventdialog(context, gameId);
		}
	}

	/**
	 * 初始化获取活动信息接口
	 */
	public static boolean showEventdialog(Activity context, String gameId) {
		mContext = context;

		String data = null;
		try {
			JSONObject body = new JSONObject();
			body.put("uid", Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID, context));
			String showEventDialog = Account.getExistedInstance().getUserInfo(Account.INFOKEY_EVENTDIALOG, context);
			// A missing stored value falls back to "1".
			if (TextUtils.isEmpty(showEventDialog)) {
				showEventDialog = "1";
			}
			body.put("showEventDialog", showEventDialog);// 是否显示活动悬浮框
			body.put("freqTime", "1");
			JSONObject json = new JSONObject();
			json.put("request", body);
			json.put("sdkInfo", DataUtils.getSDKInfo(gameId, context.getApplicationContext()));

			// The envelope {"request": body, "sdkInfo": ...} is encoded by DataUtils.strCode; if
			// building the JSON throws, data stays null and no request is sent.
			data = DataUtils.strCode(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (!TextUtils.isEmpty(data)) {
			GetEventController controller = new GetEventController();
			controller.getEventDialog(context, data, new GetEventController.GetEventDialogCallback() {

				@Override
				public void getEventDialogResult(boolean result, String msg, EventDialogInfo data) {
					if (result) {
						showEventdialog = result;
						title = data.title;
						content = data.content;
						contentUrl = data.contentUrl;
						contentUrlLand = data.contentUrlLand;
						// An empty contentUrl cancels the page even when the response succeeded.
						if (contentUrl.isEmpty()) {
							showEventdialog = false;
						}
					}
					// Posted on every response; the handler opens the page only when
					// showEventdialog is still true.
					handler.sendEmptyMessage(SHOW_EVENT_ACTIVITY);
				}

			});
		}
		return showEventdialog;

	}

	public static void checkUpdate(Activity context, final String gameId, int currentVersionCode) {
		mContext = context;
		UpdateUtils.update(mContext, gameId, currentVersionCode, new UpdateUtils.NeedUpdate() {

			@Override
			public void ifUpdate(boolean needUpdate) {

				if (!needUpdate) {
					showEventdialog(mContext, gameId);
				}
			}
		});
	}

	/**
	 * A Handler built without a Looper binds to the Looper of the thread that initialises this
	 * class, and handleMessage runs on that thread.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_EVENT_ACTIVITY:// 显示游戏活动
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
				if (showEventdialog) {
					// The flag is cleared before launching, so a second SHOW_EVENT_ACTIVITY
					// message does not open the page again.
					showEventdialog = false;
					Intent intent = new Intent(mContext, EventActivity.class);
					intent.putExtra("title", title);
					intent.putExtra("content", content);
					intent.putExtra("contentUrl", contentUrl);
					intent.putExtra("contentUrlLand", contentUrlLand);
					mContext.startActivity(intent);
					// After the page is shown, "0" is stored under the local event-dialog key;
					// commit writes it synchronously.
					sp.edit().putString(Account.INFOKEY_EVENTDIALOG_LOCAL, "0").commit();
				}
				break;
			case SHOW_EVENT_TOAST:
				EventDialogManager.getInstance(mContext).showEventTip();
				break;
			}
		}
	};

}
