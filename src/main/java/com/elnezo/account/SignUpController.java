/*
 * Drives account sign-up over HTTP: it asks whether a captcha is needed, downloads the captcha
 * image, checks whether a username is taken and submits the registration. Two cookies are shared
 * across calls. cookieCheck is set by isNeedCaptchacode or getVerifyCode, and cookieCapcode is set
 * by getVerifyCode; register sends both along with a token it fetches first. The two captcha
 * methods run blocking requests on their own threads and post results back through mHandler, while
 * checkUsername and register go through SignupProxy and report through callbacks.
 */
package com.elnezo.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;

import com.elnezo.account.model.CommonCallResult;
import com.elnezo.account.model.SigninCallResult;
import com.elnezo.account.model.TokenCallResult;
import com.elnezo.http.HttpCallback;
import com.elnezo.http.HttpConstants;
import com.elnezo.http.NetUtils;
import com.elnezo.http.ResponseCluster;
import com.elnezo.http.SignupProxy;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

class SignUpController extends BaseController {

	private SignupProxy proxy;
	private Context mContext;
	/**
	 * Bound to the looper of the thread that constructs the controller, so posted results run
	 * there. The fragment builds it in onActivityCreated, which is the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Holds the last decoded captcha image. It is null when the response bytes cannot be decoded
	 * as an image.
	 */
	private Bitmap bit;
	/**
	 * Session cookie sent with the token, username-check and register requests. isNeedCaptchacode
	 * resets it before each probe.
	 */
	Cookie cookieCheck = null;
	/**
	 * Cookie named PHPSESSID, taken from the captcha response; register sends it together with
	 * cookieCheck.
	 */
	Cookie cookieCapcode = null;
	private boolean isCalling = false;
	/**
	 * Set when the captcha probe returns code 1, and passed as the success flag to
	 * isNeedCaptchacode's callback.
	 */
	boolean show = false;

	public SignUpController(Context context) {
		mContext = context;
		proxy = new SignupProxy();
	}

	/**
	 * Runs in two steps: fetch a token, then register with it. A token failure is reported through
	 * the two-argument callback. A register failure is reported through the three-argument one,
	 * with the server code, or with 404 when the response code is not a success. On success the
	 * signin cookie is saved and getUserInfo receives the callback.
	 */
	public void register(final String username, final String userpassword,
			final String capcode, final RegisterCallBack callBack) {
		proxy.getToken(cookieCheck, new HttpCallback() {

			@Override
			public void callback(final int responseCode,
					final ResponseCluster response) {
				boolean success = false;
				String msg = "网络连接失败，请重试";
				if (NetUtils.isSuccessResponseCode(responseCode)) {
					TokenCallResult result = (TokenCallResult) response;
					msg = result.msg;
					if (result != null && result.isOk()) {
						success = true;
						String token = result.token;
						List<Cookie> list = new ArrayList<Cookie>();
						// Both cookies come from the earlier captcha calls, so register depends on
						// isNeedCaptchacode or getVerifyCode having run first.
						list.add(cookieCheck);
						list.add(cookieCapcode);
						proxy.register(list, username, userpassword, token,
								capcode, new HttpCallback() {
									@Override
									public void callback(int responseCode,
											ResponseCluster response) {
										boolean success = false;
										// Default code when the HTTP response is not a success.
										// The fragment shows the captcha row only when the code is
										// 406.
										int code = 404;
										String msg = "网络连接失败，请重试";
										if (NetUtils
												.isSuccessResponseCode(responseCode)) {
											SigninCallResult result2 = (SigninCallResult) response;
											msg = result2.msg;
											code = result2.code;

											if (result2 != null
													&& result2.isOk()) {
												success = true;
												saveSigninCookie(
														result2.signinCookie,
														mContext);
												getUserInfo(ACTION_REGISTER, callBack,
														mContext);

											}
										}
										if (!success) {
											registerCallback(callBack, success,
													msg, code);
										}
									}
								}, mContext, SigninCallResult.class);
					}
				}
				if (!success) {
					signInCallBack(callBack, msg, success);
				}
			}
		}, mContext, TokenCallResult.class);
	}

	/**
	 * An empty username is rejected locally, with no network call. Otherwise success means both a
	 * success response code and an ok result. Whenever the response code succeeded, msg is
	 * replaced with the server's message.
	 */
	public void checkUsername(String username, final SigninCallBack callback) {
		if (!TextUtils.isEmpty(username)) {
			proxy.checkRepetitionName(cookieCheck, username, new HttpCallback() {
				@Override
				public void callback(final int responseCode,
						final ResponseCluster response) {
					boolean success = false;
					String msg = "网络连接失败，请重试";
					success = NetUtils.isSuccessResponseCode(responseCode);
					if (success) {
						CommonCallResult res = (CommonCallResult) response;
						if (res != null && res.isOk()) {
							success = true;
						} else {
							success = false;
						}
						msg = res.msg;
					}
					signInCallBack(callback, msg, success);
				}
			}, mContext, CommonCallResult.class);

		} else {
			signInCallBack(callback, "用户名格式错误", false);
		}
	}

	/**
	 * Clears cookieCheck so that the first cookie of this response replaces it. The callback gets
	 * show even when the status is not SUCCESS. If the request throws, the stack trace is printed
	 * and no callback is posted.
	 */
	public void isNeedCaptchacode(final SigninCallBack callBack) {
		cookieCheck = null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BasicHttpParams httpParameters = new BasicHttpParams();
					// Uses a 5000 ms connection timeout. Each call creates a new client, so each
					// call reads cookies from its own cookie store.
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							5000);
					DefaultHttpClient httpclient = new DefaultHttpClient(
							httpParameters);

					HttpGet httpget = new HttpGet(
							"https://passport.account-portal.example/clientapi/check/IsShowCapCode");

					HttpResponse response = httpclient.execute(httpget);

					HttpEntity entity = response.getEntity();

					if (response.getStatusLine().getStatusCode() == HttpConstants.SUCCESS) {
						CommonCallResult res = new CommonCallResult();
						String str = null;
						if (entity != null) {
							str = EntityUtils.toString(entity);
						}
						res.fill(str);
						if (res.code == 1) {
							show = true;
						}
						List<Cookie> cookies = httpclient
								.getCookieStore().getCookies();
						if (cookieCheck == null) {
							cookieCheck = cookies.get(0);
						}
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							signInCallBack(callBack, "", show);
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					isCalling = false;
				}
			}
		}).start();
	}

	/**
	 * Clears cookieCapcode, downloads the image and picks cookies by name. PHPSESSID always
	 * replaces cookieCapcode, while U fills cookieCheck only when no check cookie is set yet. If
	 * anything throws, nothing is posted.
	 */
	public void getVerifyCode(final GetCapCodeCallBack callBack) {
		cookieCapcode = null;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BasicHttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							5000);
					DefaultHttpClient httpclient = new DefaultHttpClient(
							httpParameters);
					HttpPost httppost = new HttpPost(
							"https://passport.account-portal.example/captcha");

					HttpResponse response = httpclient.execute(httppost);

					HttpEntity entity = response.getEntity();

					ByteArrayOutputStream outStream = new ByteArrayOutputStream();

					entity.writeTo(outStream);

					byte[] data = outStream.toByteArray();

					// decodeByteArray returns null for bytes it cannot decode, and the fragment
					// checks for that null.
					bit = BitmapFactory.decodeByteArray(outStream.toByteArray(),
							0, data.length);

					outStream.close();
					List<Cookie> cookies = httpclient
							.getCookieStore().getCookies();
					if (cookies != null) {
						for (Cookie cook : cookies) {
							if (cook.getName().equals("PHPSESSID")) {
								cookieCapcode = cook;
							} else if (cook.getName().equals("U")
									&& cookieCheck == null) {
								cookieCheck = cook;
							}
						}
					}
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (callBack != null) {
								callBack.callback(bit);
							}
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					isCalling = false;
				}
			}
		}).start();
	}

	private void registerCallback(RegisterCallBack callBack, boolean success,
			String msg, int code) {
		// A null callBack is ignored.
		if (callBack != null) {
			callBack.callback(success, msg, code);
		}
	}

	/**
	 * Adds a result code to the two-argument callback. register uses one form or the other
	 * depending on which step failed.
	 */
	public interface RegisterCallBack extends SigninCallBack {
		public void callback(boolean success, String msg, int code);
	}

	public interface GetCapCodeCallBack {
		public void callback(Bitmap bitmap);
	}

}
