/*
 * Asks the server whether the running game needs a newer version and opens the update dialog when
 * it does. update builds a JSON request holding the versionCode and SDK info, encodes it with
 * DataUtils.strCode and sends it through checkUpdate. The reply, parsed as UpdateCallResult,
 * arrives in a callback that either deletes the APK download folders or opens
 * UpdateDialogActivity, then reports the decision through NeedUpdate. The context and the last
 * decision are kept in static fields shared by these methods.
 */
package com.elnezo.update;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;

import com.elnezo.http.DataUtils;
import com.elnezo.http.HttpCallback;
import com.elnezo.http.HttpTransactionBuilder;
import com.elnezo.http.NetUtils;
import com.elnezo.http.PhoneData;
import com.elnezo.http.ResponseCluster;
import com.elnezo.util.Utils;
import com.lidroid.xutils.HttpUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏自动更新工具类
 *
 */
public class UpdateUtils {

	public static String UPDATE_PATH = null;
	
	private HttpUtils httpUtils;
	
	/**
	 * Last decision reached by the response callback.
	 */
	private static boolean needUpdate = false;
	/**
	 * Context from the latest update call, used by the callback and showUpdateDialog to reach
	 * files and start activities.
	 */
	private static Context mContext;
	public interface NeedUpdate{
		void ifUpdate(boolean update);
	}
	
	/**
	 * 判断是否需要更新
	 * 
	 * @param gameId
	 * @param versionCode 
	 */
	public static boolean update(Context context, String gameId, final int versionCode, final NeedUpdate call) {
		mContext = context;
		String datas = null;
		try {
			JSONObject userObj = new JSONObject();
			// versionCode is sent as a string.
			userObj.put("versionCode", versionCode + "");

			JSONObject request = new JSONObject();
			request.put("request", userObj);
			request.put("sdkInfo", DataUtils.getSDKInfo(gameId, context));
			datas = DataUtils.strCode(request.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If building or encoding failed, no request is sent, false is returned and NeedUpdate is
		// not called.
		if (TextUtils.isEmpty(datas)) {
			return false;
		} else {
			//发请求
			HttpCallback callBack = new HttpCallback() {
				@Override
				public void callback(int responseCode, ResponseCluster response) {
					// A non-success HTTP code or a null response leaves NeedUpdate uncalled.
					boolean isSuccess = NetUtils.isSuccessResponseCode(responseCode); 
					if (isSuccess && null != response) {
						UpdateCallResult info = (UpdateCallResult) response;
						// Error code, parse failure or no update info: both download folders
						// (external and private) are deleted and false is reported.
						if (info == null || info.code != 0 || info.updateInfo == null) {
							File file = new File(Environment.getExternalStorageDirectory() + "/2345gameSDk");
							File file1 = new File(mContext.getFilesDir().getAbsolutePath() + File.separator + "apk");
							Utils.deleteDir(file);
							Utils.deleteDir(file1);
							
							needUpdate = false;
							call.ifUpdate(needUpdate);
						}else{
							// A dialog opens only when the server versionCode is higher, for
							// example 12 against a local 10. An equal or lower value reports
							// false.
							handleResult(info.updateInfo,versionCode);
							needUpdate = info.updateInfo.versionCode > versionCode;
							call.ifUpdate(needUpdate);
						}
					}
				}
			};
			checkUpdate(datas, callBack, context);
			return needUpdate;
		}
	}

	/**
	 * 判断更新。
	 */
	protected static void handleResult(UpdateInfo info ,int versionCode) {
		if(info.versionCode > versionCode){
			//需要更新
			showUpdateDialog(info);
		}
	}
	
	private static void showUpdateDialog(UpdateInfo info) {
		Intent intent = new Intent(mContext,UpdateDialogActivity.class);
		intent.putExtra("update_info", info);
		// NEW_TASK lets the start work when mContext is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
	
	
	/** 检查更新 */
	public static void checkUpdate(String datas, HttpCallback callBack, Context context) {
		// The reply is always parsed as UpdateCallResult, which the callback casts back to.
		new HttpTransactionBuilder(context).setURL("https://assistant.sdk.example/index.php?c=sdkApi&d=checkNeedForcedUpdate")
				.putParam("data", datas).putParam("platform", PhoneData.PLATFORM)
				.setParseTo(UpdateCallResult.class).setCallback(callBack)
				.build().execute();
	}
	
}
