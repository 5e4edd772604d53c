/*
 * Checks whether a fixed client package is installed and, if not, fetches a version JSON,
 * downloads the APK into the app cache and prompts the user to install it. It also compares that
 * package's signing-certificate MD5 thumbprint with a fixed value in the PROD stage.
 * detectSmcExist starts CheckSmcTask, whose result launches DownloadSmcTask; that task calls
 * downloadApkFromURL and then shows the install or failure dialog. The singleton's mContext,
 * mProgress and stopdownload are shared across these steps, the context is used to show dialogs,
 * and the tasks start from whatever thread calls detectSmcExist, which AsyncTask expects to be the
 * UI thread.
 */
package com.zaltedex.smc.sdk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.zaltedex.smc.sdk.common.Constant;
import com.zaltedex.smc.sdk.common.enums.Stage;
import com.zaltedex.smc.sdk.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONObject;

/**
 * 安全支付服务客户端辅助类
 * 1.客户端检测
 * 2.客户端安装包下载
 * 3.客户端证书指纹校验(仅对生产环境)
 */
public class SMCHelper {
	private static final String TAG = "SMCHelper";
	/**
	 * 检测或下载失败
	 */
	protected static final int SMC_CHECK_FAIL = 0;
	/**
	 * 安装包文件下载取消
	 */
	protected static final int SMC_DOWNLOAD_EXIT = -1;
	/**
	 * 下载完成,进入安装提示
	 */
	protected static final int SMC_INSTALL_CHECK = 1;
	
	/**
	 * 客户端包名
	 */
	private static final String SMC_PACKAGE_NAME = "com.zaltedex.smc";
	/**
	 * 存放安装包的缓存文件
	 */
	private static final String TEMP_APK_NAME = "temp.apk";
	
	/**
	 * Created lazily by getInstance.
	 */
	private static SMCHelper smcHelper;
	/**
	 * Guards both creation of the singleton and later context swaps.
	 */
	private static Object monitor = new Object();
	/**
	 * volatile because the cancel dialog sets it on the UI thread while the download loop reads it
	 * on a background thread.
	 */
	private volatile boolean stopdownload = false;
	/**
	 * Shared by both tasks: each replaces it in onPreExecute, and closeProgress sets it back to
	 * null.
	 */
	private ProgressDialog mProgress = null;
	private Context mContext;
	
	private SMCHelper(Context context){
		this.mContext = context;
	}
	
	/**
	 * Every call after the first replaces the stored context, so dialogs appear on the most
	 * recently passed context.
	 */
	public static SMCHelper getInstance(Context context){
		if(smcHelper == null){
			synchronized(monitor){
				if(smcHelper == null){
					smcHelper = new SMCHelper(context);
				}
			}
		}else{
			synchronized(monitor){
				smcHelper.mContext = context;
			}
		}
		return smcHelper;
	}
	
	/**
	 * 检测客户端是否存在,不存在时启动安装包下载流程
	 * @return true:APK存在 false:APK不存在
	 */
	public boolean detectSmcExist(){
		boolean result = false;
		// Holds the installed versionCode, or -1 when the package is absent.
		int detectResult = this.isInstalled(SMC_PACKAGE_NAME);
		if(detectResult == -1){
			//客户端不存在，检测最新版本并下载安装包
			new CheckSmcTask().execute();
		}
		// An installed package reporting versionCode 0 gives false without starting a download.
		if(detectResult > 0){
			result = true;
		}
		return result;
	}
	
	private int isInstalled(String appPackageName) {
        // Scans every installed package and returns the version code of the first name match.
        List<PackageInfo> packages = mContext.getPackageManager().getInstalledPackages(0);
        for (PackageInfo pi : packages) {
            if (appPackageName.equals(pi.packageName))
                return pi.versionCode;
        }
        return -1;
    }
	
	/**
	 * Reads the whole response one byte at a time into a growable buffer and decodes it with the
	 * platform default charset; the stream is closed even when reading fails.
	 */
	private String getLatestApkInfo(String apkInfoUrl) throws IOException{
        URL url = new URL(apkInfoUrl);
        URLConnection conn = url.openConnection();

        InputStream is = conn.getInputStream();
        BufferedInputStream bis = new BufferedInputStream(is);
        try {
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current = 0;
            while((current = bis.read()) != -1){
            	baf.append((byte)current);
            }
            byte[] received_data = baf.toByteArray();
            return new String(received_data);
        } finally {
        	bis.close();
        }
    }
	
	private int downloadApkFromURL(String location) throws IOException {
		// Reset so that a cancel from an earlier download does not stop this one.
		stopdownload = false;
		URL url = new URL(location);
		URLConnection conn = url.openConnection();
		if (conn == null) {
			throw new IOException();
		}

		// URLConnection reports -1 when the length is unknown, and that value is used as the
		// progress maximum as is.
		int contentLen = conn.getContentLength();
		mProgress.setMax(contentLen);
		int len = 0;
		int sumLen = 0;
		byte[] data = new byte[1024];
		InputStream is = conn.getInputStream();
		// Same path that showInstallConfirmDialog later hands to the installer; an existing file
		// is reused and overwritten.
		File tempApk = new File(mContext.getCacheDir(), TEMP_APK_NAME);
		if (!tempApk.exists()) {
			tempApk.createNewFile();
		}
		// Makes the cache file readable by other processes, since the installer opens it through a
		// file URI.
		Runtime.getRuntime().exec("chmod 644 " + tempApk.getAbsolutePath());
		OutputStream out = new FileOutputStream(tempApk);

		try {
			while ((len = is.read(data, 0, data.length)) > 0) {
				// Checked after each read but before the write, so the chunk just read is dropped
				// and the partial file stays on disk.
				if(stopdownload ==true)
				{
					return SMC_DOWNLOAD_EXIT;
				}
				out.write(data, 0, len);
				sumLen += len;
				// Progress is the running byte total; for example, after three full 1024-byte
				// reads it is 3072.
				mProgress.setProgress(sumLen);

			}
		    out.flush();
		    return SMC_INSTALL_CHECK;
		} catch (Exception e) {
			
		} finally {
			// Both streams close on every exit path, including the early cancel return.
			is.close();
			out.close();
		}
		// Reached only when the copy loop throws; exceptions from opening the connection or file
		// propagate to the caller.
		return SMC_CHECK_FAIL;
	}
	
	private ProgressDialog showProgress(CharSequence msg) {
		// Not cancelable, so the back key cannot dismiss the version check.
		ProgressDialog dialog = new ProgressDialog(mContext);
		dialog.setMessage(msg);
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	private void closeProgress() {
		// Any exception from dismiss is logged and swallowed, and mProgress is then left set.
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void showInstallConfirmDialog(){
		AlertDialog.Builder tDialog = new AlertDialog.Builder(mContext);
		tDialog.setTitle("安装提示");
		tDialog.setMessage("为保证您的交易安全，需要您安装盛付通安全支付服务，才能进行付款。\n\n点击确定，立即安装。");

		tDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Rebuilds the download path from the cache dir and TEMP_APK_NAME, which must
				// match downloadApkFromURL.
				String cachePath = new StringBuilder(mContext.getCacheDir().getAbsolutePath()).append("/").append(TEMP_APK_NAME).toString();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Needed because mContext need not be an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The package-archive MIME type routes the view intent to the system installer.
				intent.setDataAndType(Uri.parse("file://" + cachePath),
						"application/vnd.android.package-archive");
				mContext.startActivity(intent);
			}
		});
		// Does nothing beyond the default dismiss.
		tDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		tDialog.show();
	}
	
	private void showCheckFailedDialog(){
		AlertDialog.Builder tDialog = new AlertDialog.Builder(mContext);
		tDialog.setTitle("提示");
		tDialog.setMessage("安装盛付通安全支付服务失败,请检查手机联网状态是否良好");
		tDialog.setPositiveButton("关闭", null);
		tDialog.show();
	}
	
	/**
	 * 校验证书指纹是否合法
	 * @return
	 */
	public boolean verifyAPKCert(){
		boolean result = true;
		try{
			// Outside PROD the check is skipped and result stays true.
			if(Constant.getTargetStage() == Stage.PROD){
				String expectedThumbprint = "A9:2A:34:FF:78:3E:5B:0E:A8:D6:31:0F:36:4A:F1:13";
				String actualThumbprint = getAPKCertThumbprint();
				// A missing package or signature gives null, and digest errors give an empty
				// string; both fail. The comparison ignores hex case.
				if(actualThumbprint == null || !expectedThumbprint.equalsIgnoreCase(actualThumbprint)){
					LogUtil.e(TAG,"证书指纹不匹配:expect:"+expectedThumbprint+",actual:"+actualThumbprint);
					result = false;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			result = false;
			LogUtil.e(TAG,"证书匹配异常:expect:"+"A9:2A:34:FF:78:3E:5B:0E:A8:D6:31:0F:36:4A:F1:13"+",actual:"+e.getMessage());
		}
		return result;
	}

	private String getAPKCertThumbprint(){
		
		String result = null;
		try{
			PackageManager pm = mContext.getPackageManager();
			// GET_SIGNATURES fills packInfo.signatures; a missing package throws, is caught below,
			// and yields null.
			PackageInfo packInfo = pm.getPackageInfo(SMC_PACKAGE_NAME,PackageManager.GET_SIGNATURES);
			Signature[] sig = packInfo.signatures;
			if(sig!=null && sig.length>0){
				//只处理一个证书,对比指纹
				byte[] signature = sig[0].toByteArray();
				result = getCertThumbprint(signature);
			}
		}catch(Exception e){
			Log.e("SMCHelper", e.getMessage(), e);
		}
		return result;
	}
	
	private String getCertThumbprint(byte[] signature){
		String thumb = null;
		try{
			// Parses the raw signature bytes as an X.509 certificate, then takes an MD5 digest of
			// its encoding with colon separators.
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			InputStream byteIn = new ByteArrayInputStream(signature);
			X509Certificate cert = (X509Certificate)certFactory.generateCertificate(byteIn);
			thumb = getThumbprint(cert, "md5",":");
		}catch(CertificateException e){
			e.printStackTrace();
			thumb = null;
		}
		return thumb;
	}
	
	/**
	 * 摘要算法
	 * @param cert 签名证书
	 * @param thumAlg 摘要算法("MD5","SHA-1"等)
	 * @param delimiter 分隔符
	 * @return 证书指纹
	 */
	public static String getThumbprint(X509Certificate cert,String thumAlg,String delimiter){
		String thumb = null;
		// Bad arguments give null, while algorithm or encoding failures give an empty string.
		if(cert == null){
			return null;
		}
		if(thumAlg == null || thumAlg.length() == 0){
			return null;
		}
		
		try {
			// The algorithm name is used as given; standard provider lookup ignores case, so "md5"
			// matches.
			MessageDigest md = MessageDigest.getInstance(thumAlg);
			md.update(cert.getEncoded());
			byte[] rawDigest = md.digest();
			thumb = getHex(rawDigest, delimiter);
		}catch(NoSuchAlgorithmException e){
			thumb = "";
			Log.e(TAG,"不支持["+thumAlg+"]算法！",e);
		}catch(CertificateEncodingException e){
			thumb = "";
			Log.e(TAG,"证书编码异常！",e);
		}
		return thumb;
	}
	
	private static String getHex(byte[] buf,String delimiter){
		String rawHex = "";
		if(buf != null){
			String d = "";
			// A null or empty delimiter joins the pairs with nothing.
			if(delimiter != null && delimiter.length()>0){
				d = delimiter;
			}
			for(int i=0;i<buf.length;i++){
				if(i>0){
					rawHex += d;
				}
				int b = 0;
				// For example, bytes 0x0A and -87 (0xA9) with ":" give 0A:A9: 10 becomes "a" and
				// is padded to "0a", while -87 sign-extends to "ffffffa9" and only the last two
				// characters "a9" are kept.
				b += buf[i];
				String h = Integer.toHexString(b);
				
				if(h.length()>2){
					h = h.substring(h.length()-2);
				}else if(h.length() < 2){
					h = "0"+h;
				}
				
				rawHex += h.toUpperCase();
			}
			return rawHex;
		}
		// A null buffer gives an empty string.
		return "";
	}
	
	@SuppressLint("DefaultLocale") 
	public static String encryptMD5(String pstrData)   {  
        String lstrResult = "";  
        // Null or empty input returns an empty string without hashing.
        if(pstrData==null || pstrData.equals("")){  
            lstrResult = "";  
            return lstrResult;  
        }
                  
        StringBuffer md5StrBuff = null;  
        try {  
            MessageDigest md5 = MessageDigest.getInstance("MD5");  
            // Hashes the UTF-8 bytes, so the digest does not depend on the platform charset.
            md5.update(pstrData.getBytes("UTF-8"));       
            byte[] digest = md5.digest();       
            md5StrBuff = new StringBuffer(digest.length*2);         
            for (int i=0; i<digest.length; i++) {  
                    // Pads bytes below 0x10 (for example 0x05 becomes "05"), so a successful
                    // result is 32 hex characters.
                    if (((int) digest[i]&0xff) < 0x10) {  
                            md5StrBuff.append("0");  
                    }  
                    md5StrBuff.append(Long.toHexString((int) digest[i]&0xff));  
            }  
        } catch (Exception e) {  
                e.printStackTrace();  
        }  
                  
        lstrResult = md5StrBuff.toString();  
        // Upper-cased, matching the case of getHex output.
        lstrResult = lstrResult.toUpperCase();  
                  
        return lstrResult;  
    }
	
	/**
	 * Fetches the download URL in the background, showing a progress dialog before and after on
	 * the UI thread.
	 */
	class CheckSmcTask extends AsyncTask<Void, Void, String>{

		@Override
		protected void onPreExecute() {
			mProgress = showProgress("正在检测安全支付服务版本");
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String url = null;
			try{
				// Any network, parse or missing-key failure is caught and leaves url null.
				String json_str =  getLatestApkInfo(Constant.getAPKVersionURL());
				JSONObject versionInfo = new JSONObject(json_str);
				url = versionInfo.getString("url-release");
			}catch(Exception e){
				e.printStackTrace();
			}
			return url;
		}
		
		@Override
		protected void onPostExecute(String url) {
			// Closed before either branch, since DownloadSmcTask replaces mProgress with its own
			// dialog.
			closeProgress();
			if(url == null){
				showCheckFailedDialog();
			}else{
				// 下载
				SMCHelper.DownloadSmcTask downloadTask = new SMCHelper.DownloadSmcTask();
				downloadTask.execute(url);
			}
		}
	}
	
	class DownloadSmcTask extends AsyncTask<String, Integer, Integer>{

		@Override
		protected void onPreExecute() {
			// A cancelable horizontal dialog: the back key cancels it, which only asks for
			// confirmation and does not stop the download.
			mProgress = new ProgressDialog(mContext);
			mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("提示");
					builder.setMessage("确认取消下载安装包吗？");
					builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// The download loop sees this at its next chunk and returns
							// SMC_DOWNLOAD_EXIT.
							stopdownload = true;
						}
					});
					
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Keeps downloading and shows the same dialog again, since the cancel
							// dismissed it.
							stopdownload = false;
							mProgress.setCancelable(true);
							mProgress.setTitle("下载安装包");
							mProgress.show();
						}
					});
					builder.show();
				}
			});
			mProgress.setCancelable(true);
			mProgress.setTitle("下载安装包");
			mProgress.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			
			try{
				// params[0] is the URL passed in by CheckSmcTask.
				return downloadApkFromURL(params[0]);
			}catch(Exception e){
				e.printStackTrace();
			}
			// Exceptions map to 0, the same value as SMC_CHECK_FAIL.
			return  0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			closeProgress();
			
			// Unknown codes fall through to the failure dialog as well.
			switch(result){
			case SMC_DOWNLOAD_EXIT:
				Toast.makeText(mContext, "下载已取消", Toast.LENGTH_SHORT).show();
				break;
			case SMC_INSTALL_CHECK:
				//下载完成，提示安装
				showInstallConfirmDialog();
				break;
			case SMC_CHECK_FAIL:
			default:
				showCheckFailedDialog();
				break;
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgress.setProgress(values[0]);
		}
	}

}
