/*
 * Asks the user to accept the new game version carried in the intent as "update_info". On confirm
 * it picks a download folder with room for the APK and saves it in preferences. It then either
 * installs an existing copy whose MD5 matches, or passes the info and folder to
 * DownloadDialogActivity. Cancel or back closes the dialog and quits the game. initView must run
 * before initData, which writes the version into the message view.
 */
package com.elnezo.update;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elnezo.account.floating.utils.PreferenceManager;
import com.elnezo.util.Game2345SDK;
import com.elnezo.util.Utils;

import java.io.File;

public class UpdateDialogActivity extends Activity {
	
	private TextView tvCancel;
	private TextView tvSure;
	private TextView tvMessage;
	private TextView tvTitle;
	private UpdateInfo info;
	
	public static final String SDCard = Environment.getExternalStorageDirectory() + "";
	/**
	 * Chosen in the confirm handler and passed on to DownloadDialogActivity as "update_path".
	 */
	public static String UPDATE_PATH = null;
	private boolean isUpdate;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getLayout(this, "dialog_update_install"));
		initView();
		initData();
		initListener();
	}
	
	private void initView() {
		tvMessage = (TextView) findViewById(Utils.getId(this, "tv_dialog_message"));
		tvCancel = (TextView) findViewById(Utils.getId(this, "tv_cancle"));
		tvSure = (TextView) findViewById(Utils.getId(this, "tv_update"));
	}

	private void initListener() {
		
		tvMessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		
		tvCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				Game2345SDK.quitGame();
			}
		});
		
		tvSure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (Utils.isSDCardExist()) {
					// External storage is preferred when it exists and its free space exceeds the
					// parsed fileLength. Otherwise the app's private files/apk folder is used if
					// it has room.
					if (Utils.getAvailableExternalMemorySize() > Utils.parseFileLength(info.fileLength)) {
						UPDATE_PATH = SDCard + "/2345gameSDk";
					} else if (Utils.getAvailableInternalMemorySize() > Utils.parseFileLength(info.fileLength)) {
						UPDATE_PATH = getFilesDir().getAbsolutePath() + File.separator + "apk";
					} else {
						// If neither location has room, a toast shows the size needed, nothing is
						// downloaded and the dialog stays open.
						Toast.makeText(getApplicationContext(), "存储空间不足，至少需要" + info.fileLength, Toast.LENGTH_SHORT).show();
						return;
					}
				} else {
					if (Utils.getAvailableInternalMemorySize() > Utils.parseFileLength(info.fileLength)) {
						UPDATE_PATH = getFilesDir().getAbsolutePath() + File.separator + "apk";
					} else {
						Toast.makeText(getApplicationContext(), "存储空间不足，至少需要" + info.fileLength, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// The chosen folder is saved in preferences so it can be read back later.
				PreferenceManager manager = new PreferenceManager(getApplicationContext());
				manager.setUpdatePath(UPDATE_PATH);
				// Same folder and filename.apk as DownloadDialogActivity uses, so a finished
				// earlier download is found here.
				File apkFile = new File(UPDATE_PATH, info.filename + ".apk");
				if (apkFile.exists()) {
					//存在 比较md5
					if (Utils.getLocalFileMd5(apkFile.getAbsolutePath()).equals(info.fileMd5)) {
						//md5相同 安装
						Utils.installApk(UpdateDialogActivity.this, apkFile, null);
					} else {
						//md5不同 下载
						Intent intent = new Intent(UpdateDialogActivity.this,DownloadDialogActivity.class);
						intent.putExtra("update_info", info);
						intent.putExtra("update_path", UPDATE_PATH);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						// This dialog finishes once the download dialog has been started.
						finish();
					}
				} else {
					//不存在 下载
					Intent intent = new Intent(UpdateDialogActivity.this,DownloadDialogActivity.class);
					intent.putExtra("update_info", info);
					intent.putExtra("update_path", UPDATE_PATH);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finish();
				}
			}
		});
	}

	private void initData() {
		info = (UpdateInfo) getIntent().getSerializableExtra("update_info");
		// With no info there is nothing to offer, so the dialog closes at once.
		if (info == null) {
			finish();
			return;
		}
		// Shows the server's version name string, not versionCode.
		tvMessage.setText("检测到新版本" + info.version);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		Game2345SDK.quitGame();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
