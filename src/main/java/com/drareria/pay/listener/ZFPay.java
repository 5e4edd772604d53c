/*
 * Keeps one Pay listener for the payment classes and forwards each event to it. Until
 * setPayListener is called, every send method does nothing, so set the listener before pay().
 */
package com.drareria.pay.listener;

public abstract class ZFPay {
	private Pay mPay;

	protected void sendError(int errno, String error) {
		if (mPay != null) {
			mPay.error(errno, error);
		}
	}

	protected void sendPaySuccess(String result) {
		if (mPay != null) {
			mPay.paySuccess(result);
		}
	}

	protected void sendPayError(int errno, String error) {
		if (mPay != null) {
			mPay.payError(errno, error);
		}
	}

	protected void sendPayBefore() {
		if (mPay != null) {
			mPay.payBefore();
		}
	}

	public void setPayListener(Pay basePayListener) {
		mPay = basePayListener;
	}
}
