/*
 * Static helpers used across the SDK: resource ids looked up by name and type in the app's
 * package, dp-to-px, a double-click guard, file-size formatting and parsing that share one unit
 * table, file MD5, APK install, recursive delete and storage queries. lastClickTime is the only
 * field whose value changes.
 */
package com.elnezo.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.FileProvider;

import com.elnezo.http.DataUtils;
import com.elnezo.http.NetUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * SDK公用工具类：按名称查找资源（SDK不使用R），文件、存储、安装等辅助方法
 */
public class Utils {

	/** 安装包FileProvider的authority后缀，与AndroidManifest中的provider一致 */
	private static final String FILE_PROVIDER = ".updatefileprovider";

	/** 文件大小单位，formatFileSizeToString与parseFileLength共用 */
	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB" };

	private static long lastClickTime;

	public static int getLayout(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static int getDrawable(Context context, String name) {
		return getIdentifier(context, name, "drawable");
	}

	public static int getString(Context context, String name) {
		return getIdentifier(context, name, "string");
	}

	public static int getStyle(Context context, String name) {
		return getIdentifier(context, name, "style");
	}

	public static int getColor(Context context, String name) {
		return getIdentifier(context, name, "color");
	}

	/**
	 * getIdentifier returns 0 when the app's package has no resource of that name and type, so
	 * callers get 0 rather than an exception.
	 */
	private static int getIdentifier(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 1.5 is 15.5,
		// which gives 15, and 3 dp at 1.5 is 4.5 + 0.5, which gives 5.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static boolean isNetworkAvailable(Context context) {
		return NetUtils.isNetworkAvailable(context);
	}

	/** 500毫秒内的重复点击返回true */
	public static boolean isFastDoubleClick() {
		// The first call returns false because lastClickTime starts at 0. The field changes on
		// every call and all callers share it, so taps 400 ms apart keep returning true after the
		// first one.
		long time = System.currentTimeMillis();
		boolean fast = time - lastClickTime < 500;
		lastClickTime = time;
		return fast;
	}

	public static boolean notInstalled(Context context, String packageName) {
		try {
			// Flag 0 asks for no extra package data; only NameNotFoundException counts as not
			// installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return false;
		} catch (PackageManager.NameNotFoundException e) {
			return true;
		}
	}

	public static void openUrlWithBrowser(String url, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets a context that is not an activity, such as the application context, start
		// the browser.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** 复制到剪贴板 */
	public static void copy(Context context, CharSequence text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
	}

	/** 支付页校验金额的编码，与请求数据同一种编码 */
	public static String strCode(String str) {
		return DataUtils.strCode(str);
	}

	/** 文件大小显示为如"1.25MB"的字符串，服务器的fileLength也是这种格式 */
	public static String formatFileSizeToString(long size) {
		double value = size;
		int unit = 0;
		// Divides by 1024 until the value is under 1024 or the unit is GB. For example, 1310720
		// bytes becomes 1.25 in MB and prints as 1.25MB, while values beyond GB stay in GB, such
		// as 2048.00GB.
		while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		// Locale.US forces a dot as the decimal separator, so parseFileLength can read the string
		// back.
		return String.format(Locale.US, "%.2f", value) + SIZE_UNITS[unit];
	}

	/** formatFileSizeToString格式的大小转为字节数，无法解析时为0 */
	public static long parseFileLength(String fileLength) {
		String text = fileLength == null ? "" : fileLength.trim().toUpperCase(Locale.US);
		// Longer units are tried first because KB, MB and GB all end in B. So 1.25MB matches MB
		// and gives 1.25 × 1024² = 1310720 bytes. Case is ignored, and a bare number with no unit
		// returns 0.
		for (int unit = SIZE_UNITS.length - 1; unit >= 0; unit--) {
			if (text.endsWith(SIZE_UNITS[unit])) {
				try {
					double value = Double.parseDouble(text.substring(0, text.length() - SIZE_UNITS[unit].length()).trim());
					return (long) (value * Math.pow(1024, unit));
				} catch (NumberFormatException e) {
					return 0;
				}
			}
		}
		return 0;
	}

	/** 文件的md5（小写十六进制），读取失败时为空串 */
	public static String getLocalFileMd5(String path) {
		// Reads the file in 8 KB chunks, so large files are hashed without loading them whole; any
		// failure, including a missing file, returns an empty string.
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(path);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			StringBuilder md5 = new StringBuilder();
			for (byte b : digest.digest()) {
				md5.append(String.format("%02x", b));
			}
			return md5.toString();
		} catch (Exception e) {
			return "";
		} finally {
			// The stream is closed on every path, and a failure while closing is ignored.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** 调起系统安装器安装apk，extras可附加到安装请求 */
	public static void installApk(Context context, File apkFile, Bundle extras) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri;
		if (Build.VERSION.SDK_INT >= 24) {
			uri = FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER, apkFile);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			uri = Uri.fromFile(apkFile);
		}
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (extras != null) {
			intent.putExtras(extras);
		}
		context.startActivity(intent);
	}

	/** 删除文件或整个目录 */
	public static void deleteDir(File dir) {
		// listFiles returns null for a plain file or an unreadable directory, so recursion stops
		// there and only the delete runs. Children are deleted first because File.delete fails on
		// a non-empty directory.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDir(file);
			}
		}
		dir.delete();
	}

	public static boolean isSDCardExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static long getAvailableExternalMemorySize() {
		return getAvailableSize(Environment.getExternalStorageDirectory());
	}

	public static long getAvailableInternalMemorySize() {
		return getAvailableSize(Environment.getDataDirectory());
	}

	private static long getAvailableSize(File path) {
		// getAvailableBytes counts the bytes this app can use, not all free space, and needs API
		// 18 or later.
		return new StatFs(path.getPath()).getAvailableBytes();
	}
}
