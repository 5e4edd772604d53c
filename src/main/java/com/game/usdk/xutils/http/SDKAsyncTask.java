package com.game.usdk.xutils.http;

import android.os.AsyncTask;

/**
 * An AsyncTask whose requests run side by side on the shared pool.
 */
public abstract class SDKAsyncTask extends AsyncTask<String, Integer, String> {

	public void asyncExecute() {
		executeOnExecutor(THREAD_POOL_EXECUTOR);
	}
}
