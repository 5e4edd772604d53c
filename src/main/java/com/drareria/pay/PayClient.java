/*
 * Starts a payment and reports it to a PayCallback on the main looper. pay checks the amount and
 * ids, signs the user in if needed, then startPay opens PayActivity from a background thread. That
 * thread blocks on sLock until PayActivity.finish notifies it, then reads the static payResult and
 * posts its code. Because payResult and sLock are static, every payment shares them.
 */
package com.drareria.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.elnezo.account.model.Account;
import com.drareria.user.SigninCallback;
import com.drareria.user.User;
import com.drareria.user.UserClient;

/**
 * 支付请求主要类
 *
 */
public class PayClient {

	/*
	 * 错误码定义
	 */
	/**支付成功*/
    private static final String PAYSUCCESS = "1";
	/**支付失败*/
    private static final String PAYFAIL = "2";
	/**未登录*/
    private static final String NOTSIGN = "3";
	/**金额数据不正确*/
	private static final String INCORRECT_AMOUNT = "4";

	public final static String INTENT_LIST = "list";
	public final static String INTENT_MONEY = "money";
	public final static String INTENT_GAMEID = "gameid";
    /**调试模式*/
    public final static String INTENT_DEBUG = "debug";

	//定义接口回调的对象
	private PayCallback payCallback;
	private Context context;
	/**
	 * Reset to failure (2) at the start of each pay call, and overwritten by PayActivity's handler
	 * when a result arrives.
	 */
	protected final static PayResult2345 payResult = new PayResult2345();
	protected final static Object sLock = new Object();
	public static Activity payActivity = null;
	/**
	 * The callback gets what == 1 as success and obj as the code string.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {

	    @Override
		public void handleMessage(Message msg) {
			if (payCallback != null) {
				payCallback.payResult(msg.what == 1, (String) msg.obj);
	        }
		}
	};

	public void pay(final Context cxt, final PayCallback callback, final String gameId, final String listInfo, final float money,final boolean debug) {
		context = cxt;
		payCallback = callback;
		payResult.init();
		//判断支付的金额是否异常
		if (money <= 0) {
			Message msg = mHandler.obtainMessage();
			msg.what = 4;
			msg.obj = INCORRECT_AMOUNT;
			mHandler.sendMessage(msg);
		} else if(TextUtils.isEmpty(gameId) || TextUtils.isEmpty(listInfo)) {
			Message msg = mHandler.obtainMessage(2, NOTSIGN);
			mHandler.sendMessage(msg);
		} else {
			// Pays at once when a local account exists and is signed in. Otherwise it signs in
			// first, and a failed sign-in reports the freshly reset failure, code "2".
			if (Account.getExistedInstance().isLocalExisted(context) && Account.getExistedInstance().isLocalAccountSignin(context)) {
				startPay(cxt, callback, gameId, listInfo, "" + money, debug);
			} else {
				final UserClient uClient = new UserClient();
				uClient.signIn(context, new SigninCallback() {
					@Override
					public void signInResult(boolean signed, User user) {
						if (signed) {
							startPay(cxt, callback, gameId, listInfo, "" + money, debug);
						} else {
							Message msg = mHandler.obtainMessage();
	                        msg.what = payResult.success;
	                        msg.obj = payResult.success == 1 ? PAYSUCCESS : PAYFAIL;
	                        mHandler.sendMessage(msg);
						}
					}
				}, gameId);
			}
		}
	}
	/**
	 * 开始支付，等待支付界面结束后回调结果
	 * @param cxt  context
	 * @param callback  PayCallback
	 * @param gameId
	 * @param listInfo
	 * @param money
	 * @param debug
	 */
	private void startPay(final Context cxt, final PayCallback callback, final String gameId, final String listInfo, final String money,final boolean debug) {
		// The blocking wait runs off the main thread. An interrupt also ends it and reports
		// whatever payResult holds.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Intent itt = new Intent(context, PayActivity.class);
				itt.putExtra(INTENT_LIST, listInfo);
				itt.putExtra(INTENT_MONEY, money);
				itt.putExtra(INTENT_GAMEID, gameId);
				itt.putExtra(INTENT_DEBUG, debug);
				context.startActivity(itt);
				synchronized (sLock) {
					try {
						sLock.wait();
					} catch (InterruptedException e) {

					}
				}
				Message msg = mHandler.obtainMessage();
				// For example, a success sets success to 1, giving what 1 and "1"; cancel (0) and
				// fail (2) both yield "2".
				msg.what = payResult.success;
				msg.obj = payResult.success == 1 ? PAYSUCCESS : PAYFAIL;
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Passes amount 0, so this overload always reports the incorrect-amount code.
	 */
	private void pay(Context cxt,String gameId, PayCallback callback, String listInfo, boolean debug) {
		pay(cxt,callback,gameId,listInfo,0,debug);
	}


	static class PayResult2345 {
		public int success;
		public String info;

		public void init() {
			success = 2;
			info = PAYFAIL;
		}

	}
}
