/*
 * Bridge object for page script: its @JavascriptInterface methods hold or release the back key for
 * a limited time, close the hosting activity, or open a URI with ACTION_VIEW. The hold flag is
 * shared state: holdBack stamps the time, and isHolden clears the flag once the limit has passed.
 * The loading methods are not exposed to script and show or hide one lazily created spinner.
 */
package com.drareria;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

public class JSObject {
	
	public Activity activity;

	protected boolean isHolden = false;
	protected long holdTime = 0l;
	protected static long holdTimeLimit = 5000l;
	 ProgressDialog pDialog;
	
	public JSObject(Activity activity) {
		this.activity = activity;
	}

	
	// 拦截返回键
	@JavascriptInterface
	public void holdBack() {
		isHolden = true;
		holdTime = System.currentTimeMillis();
	}
	@JavascriptInterface
	public void releaseBack() {
		isHolden = false;
	}
	@JavascriptInterface
	public boolean isHolden() {
		// With the 5000 ms limit, a hold set at 10000 still reports true at 14999 and is released
		// by the first query at 15000 or later.
		if(System.currentTimeMillis() - holdTime >= holdTimeLimit) {
			releaseBack();
			holdTime = 0l;
		}
		return isHolden;
	}
	
	@JavascriptInterface
	public void closePage() {
		if(activity == null || activity.isFinishing())
			return;
		releaseBack();
		activity.finish();
	}

	@JavascriptInterface
	public void openLink(String link) {
		if(activity == null )
			return;
		Uri uri = Uri.parse(link);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		try {
			activity.startActivity(it);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void startLoading() {
		if( pDialog == null ) {
			pDialog = new ProgressDialog(activity);
			pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		if( !pDialog.isShowing() ) {
			pDialog.show();
		}
	}

	public void stopLoading() {
		if( pDialog != null && pDialog.isShowing() ) {
			pDialog.dismiss();
		}
	}

}
