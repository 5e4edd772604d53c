/*
 * Relays pay callbacks to a Handler as Messages, so they are handled on the handler's thread
 * rather than the caller's. what is 0 for error, 1 for success and 2 for payError, which also puts
 * the code in arg1; obj carries the text in each case.
 */
package com.drareria.pay.listener;

import android.os.Handler;
import android.os.Message;

public class AlipayListener implements Pay {

	private Handler mHandler;

	public AlipayListener(Handler Handler) {
		mHandler = Handler;
	}

	@Override
	public void error(int errno, String error) {
		if (mHandler != null) {
			Message msgObj = mHandler.obtainMessage();
			msgObj.what = 0;
			msgObj.obj = error;
			mHandler.sendMessage(msgObj);
		}
	}

	@Override
	public void paySuccess(String result) {
		if (mHandler != null) {
			Message msgObj = mHandler.obtainMessage();
			msgObj.what = 1;
			msgObj.obj = result;
			mHandler.sendMessage(msgObj);
		}
	}

	@Override
	public void payError(int errno, String error) {
		if (mHandler != null) {
			Message msgObj = mHandler.obtainMessage();
			msgObj.what = 2;
			msgObj.arg1 = errno;
			msgObj.obj = error;
			mHandler.sendMessage(msgObj);
		}
	}

	@Override
	public void payBefore() {

	}

}
