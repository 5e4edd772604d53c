/*
 * Shows a progress dialog while the update APK described in the launching intent downloads into
 * the folder passed as "update_path", then checks its MD5 and starts installation. onCreate
 * registers for EventBus events and connectivity broadcasts before initData starts the download,
 * and onDestroy undoes both registrations. A NetworkConnEvent received on the main thread cancels
 * the running download and, when connected, starts it again. Closing the dialog with the button or
 * the back key finishes it and quits the game.
 */
package com.elnezo.update;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elnezo.account.floating.utils.PreferenceManager;
import com.elnezo.util.Game2345SDK;
import com.elnezo.util.Utils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import de.greenrobot.event.EventBus;

import java.io.File;

public class DownloadDialogActivity extends Activity{

	private TextView tv_download_title;
	private TextView tv_download_size;
	private TextView tv_download_percent;
	private ProgressBar pb_download_progress;
	private TextView tv_download_error;
	
	/**
	 * Set from the intent in initData and read by install and the failure handler to locate the
	 * APK. Because it is static, the value outlives the activity instance.
	 */
	public static String UPDATE_PATH = null;
	public static final String SDCard = Environment.getExternalStorageDirectory() + "";
	
	private UpdateInfo info;
	
	private HttpUtils httpUtils = new HttpUtils();
	
	/**
	 * Handle of the current download. It is replaced on each call to download() and cancelled when
	 * connectivity changes.
	 */
	private HttpHandler<File> httphandler;
	private ImageButton ib_closebutton;
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
	 */
	private NetworkConnReceiver networkReceiver = new NetworkConnReceiver();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getLayout(this, "dialog_update_download"));
		// Registering here lets onEventMainThread receive NetworkConnEvent posts until onDestroy
		// unregisters.
		EventBus.getDefault().register(this);
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		initView();
		initData();
		initListener();
	}

	private void initView () {
		ib_closebutton = (ImageButton) findViewById(Utils.getId(this, "ib_closebutton"));
		tv_download_title = (TextView) findViewById(Utils.getId(this, "tv_download_title"));
		tv_download_size = (TextView) findViewById(Utils.getId(this, "tv_download_size"));
		tv_download_percent = (TextView) findViewById(Utils.getId(this, "tv_download_percent"));
		pb_download_progress = (ProgressBar) findViewById(Utils.getId(this, "pb_download_progress"));
		tv_download_error = (TextView) findViewById(Utils.getId(this, "tv_download_error"));
	}
	private void initListener() {
		ib_closebutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				Game2345SDK.quitGame();
			}
		});
	}
	
	private void initData() {
		Intent intent = getIntent();
		info = (UpdateInfo) intent.getSerializableExtra("update_info");
		UPDATE_PATH = intent.getStringExtra("update_path");
		// Without update info there is nothing to download, so the dialog closes before download()
		// could dereference info.
		if (info == null) {
			finish();
			return;
		}
		
		download();
	}

	private void download() {
		// The target is UPDATE_PATH/filename.apk. In xUtils the two flags request resuming a
		// partial file and not renaming it from the response.
		httphandler = httpUtils.download(info.url, UPDATE_PATH + File.separator + info.filename + ".apk", true, false, new RequestCallBack<File>() {
			@Override
			public void onStart() {
				super.onStart();
				// The close button is hidden while the transfer runs. onFailure and a failed MD5
				// check show it again.
				ib_closebutton.setVisibility(View.GONE);
			}
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				if (!isUploading) {
					// The cast to double avoids integer division: 3,000,000 of 12,000,000 bytes
					// gives 0.25, so 25%.
					int percent = (int) (((double)current / total) * 100);
					// fileLength is the server's size string, shown as-is after the formatted
					// count of bytes received.
					tv_download_size.setText(Utils.formatFileSizeToString(current) + "/" + info.fileLength);
					tv_download_percent.setText(percent + "%");
					pb_download_progress.setProgress(percent);
					// Clears any earlier network error text once progress comes in again.
					tv_download_error.setText("");
				}
			}
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				// Success goes through downloadFinished, which records the package name before
				// install verifies the file.
				downloadFinished(info);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				
				ib_closebutton.setVisibility(View.VISIBLE);
				// When offline, the partial file is kept for a later resume. Otherwise a file
				// whose MD5 differs from the expected value is deleted.
				if (!Utils.isNetworkAvailable(getApplicationContext())) {
					tv_download_error.setText("网络连接异常");
				} else{
					File apkFile = new File(UPDATE_PATH, info.filename + ".apk");
					if(apkFile.exists() && !Utils.getLocalFileMd5(apkFile.getAbsolutePath()).equals(info.fileMd5)){
						apkFile.delete();
					}
				}
			}
		});
	}

	protected void downloadFinished(UpdateInfo info) {
		PreferenceManager mPreferenceManager = new PreferenceManager(getApplicationContext());
		// The package name is saved in preferences before installing.
		mPreferenceManager.setGamePackageName(info.packageName);
		install(info);
	}
	
	

	public void install(UpdateInfo info) {
		// 若apk存在，校验md5后安装
		if (info != null && !TextUtils.isEmpty(info.filename)) {
			// The path is rebuilt from the static UPDATE_PATH rather than taken from the download
			// result, so that field must still point at the download folder.
			File apkFile = new File(DownloadDialogActivity.UPDATE_PATH, info.filename + ".apk");
			if (apkFile.exists()) {
				Log.e("md5", "本地md5:" + Utils.getLocalFileMd5(apkFile.getAbsolutePath()));
				Log.e("md5", "服务器md5:" + info.fileMd5);
				Log.e("md5", "url:" + info.url);
				Log.e("md5","filename:"+info.filename);
				Log.e("md5","fileLength:"+info.fileLength);
				// The file is installed only when its MD5 equals the server value. Any mismatch
				// deletes it and shows the error.
				if (Utils.getLocalFileMd5(apkFile.getAbsolutePath()).equals(info.fileMd5)) {
					// 存在并且md5相同
					Utils.installApk(this, apkFile, null);
				} else {
					// 存在但是md5不相同，删除并提示
					apkFile.delete();
					// Showing the close button again gives the user a way out after a failed
					// check.
					ib_closebutton.setVisibility(View.VISIBLE);
					tv_download_error.setText("安装包校验失败，请从示例手机助手更新游戏");
					Toast.makeText(this, "安装包校验失败，请从示例手机助手更新游戏", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	public void onEventMainThread(NetworkConnEvent event) {
		if (event.isConnected) {
			// Cancelling before download() keeps two transfers from writing the same file; the new
			// request has resume enabled.
			httphandler.cancel();
			download();
		} else {
			// When offline, the transfer stops and the error is shown; a later connected event
			// restarts it.
			httphandler.cancel();
			tv_download_error.setText("网络连接异常");
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		// Back leaves the dialog and quits the game, the same as the close button.
		Game2345SDK.quitGame();
	}
	@Override
	protected void onDestroy() {
		// Both listeners are removed before the superclass teardown, so no event or broadcast
		// reaches a destroyed activity.
		EventBus.getDefault().unregister(this);
		unregisterReceiver(networkReceiver);
		super.onDestroy();
	}
	
}
