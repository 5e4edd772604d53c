/*
 * Sign-up screen that collects a username, a password and an optional captcha, checks them locally
 * and hands them to SignUpController. On start it asks the controller whether a captcha is
 * required; if so, it shows that row and loads its image, and a register failure with code 406
 * does the same. Focus changes on the password field trigger a username availability check. A
 * successful registration stores the encrypted password in shared preferences and posts
 * RegisterResultEvent on EventBus. All errors appear in one shared TextView through showError.
 */
package com.elnezo.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnezo.account.floating.utils.DESUtils;
import com.elnezo.account.model.event.RegisterResultEvent;
import com.elnezo.account.model.event.ToSigninEvent;
import com.elnezo.util.Utils;

import de.greenrobot.event.EventBus;

public class SignUpFragment extends BaseFragment {

	private TextView tv_signup;
	private LinearLayout layout_Username;
	private EditText et_Username;
	private LinearLayout layout_Password;
	private EditText et_Password;
	private LinearLayout layout_Verifycode;
	private EditText et_Verifycode;
	private ImageView ic_verifycode;
	private TextView tv_passwordError;
	private TextView tv_passwordErrorBlank;
	private ImageButton ib_usernameCancel;
	private ImageButton ib_passwordCancel;
	private ImageButton ib_passwordvisible;
	private CheckBox readCheck;
	private TextView tv_agreementContent;
	private TextView tv_privacyContent;

	private String userNameEdit;
	private String userPasswordEdit;
	private String captchaCodeEdit;
	private TextView tv_qqsignup;
	private String usernameToBe;

	private boolean isHidden = true;

	private SignUpController controller = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		     Bundle savedInstanceState) {
		// The layout is resolved by name at runtime through Utils.getLayout.
		return inflater.inflate(Utils.getLayout(this.getActivity()
			     .getApplicationContext(), "fragment_signup_landscape"), null);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters here: checkHasCode uses controller and layout_Verifycode, so both must
		// exist before it runs.
		controller = new SignUpController(this.getActivity());
		initView();
		checkHasCode();
	}

	private void initView() {
		layout_Username = (LinearLayout) getView().findViewById(
				Utils.getId(this.getActivity().getApplicationContext(),
						"ll_username"));
		et_Username = (EditText) getView().findViewById(
				Utils.getId(this.getActivity().getApplicationContext(),
						"et_username"));
		et_Username.clearFocus();
		layout_Password = (LinearLayout) getView().findViewById(
				Utils.getId(this.getActivity().getApplicationContext(),
						"ll_password"));
		et_Password = (EditText) getView().findViewById(
				Utils.getId(this.getActivity().getApplicationContext(),
						"et_password"));
		et_Password.clearFocus();
		layout_Verifycode = (LinearLayout) getView().findViewById(
				Utils.getId(this.getActivity().getApplicationContext(),
						"ll_verifycode"));
		et_Verifycode = (EditText) getView().findViewById(
				Utils.getId(this.getActivity().getApplicationContext(),
						"et_verifycode"));
		ic_verifycode = (ImageView) getView().findViewById(
				Utils.getId(this.getActivity().getApplicationContext(),
						"ic_verifycode"));
		// Stays hidden until the captcha probe succeeds or registration returns code 406.
		layout_Verifycode.setVisibility(View.GONE);
		ic_verifycode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getCapCode();
			}
		});

		// One listener serves both fields. Focus toggles the selected state of the matching row,
		// and any focus change on the password field also checks the username.
		View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				int id = v.getId();
				if (id == et_Username.getId()) {
					if (hasFocus) {
						layout_Username.setSelected(true);
					} else {
						layout_Username.setSelected(false);
					}
				} else if (id == et_Password.getId()) {
					if (hasFocus) {
						layout_Password.setSelected(true);
					} else {
						layout_Password.setSelected(false);
					}
					String username = et_Username.getText().toString();
					if (!TextUtils.isEmpty(username)) {
						// usernameToBe remembers the last name checked, so the same name is not
						// sent twice. For example, typing abc and then focusing the password field
						// twice checks it once.
						if (!username.equals(usernameToBe)) {
							// Clears the previous error before the check; only a failed check
							// shows a new one.
							showError(null, null);
							controller.checkUsername(username,
									new BaseController.SigninCallBack() {
										@Override
										public void callback(boolean success,
												String msg) {
											if (!success) {
												showError(msg, null);
											}
										}
									});
							usernameToBe = username;
						}
					}
				}
			}
		};
		// ib_usernameCancel is looked up later in initView. The watcher only runs on later edits,
		// by which time it is set.
		et_Username.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null && s.length() > 0) {
					ib_usernameCancel.setVisibility(View.VISIBLE);
				} else {
					ib_usernameCancel.setVisibility(View.INVISIBLE);
				}
			}
		});
		et_Password.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null && s.length() > 0) {
					ib_passwordCancel.setVisibility(View.VISIBLE);
					ib_passwordvisible.setVisibility(View.VISIBLE);
				} else {
					ib_passwordCancel.setVisibility(View.INVISIBLE);
					ib_passwordvisible.setVisibility(View.INVISIBLE);
				}
			}
		});

		et_Username.setOnFocusChangeListener(focusListener);
		et_Password.setOnFocusChangeListener(focusListener);

		tv_signup = (TextView) getView().findViewById(
				Utils.getId(this.getActivity().getApplicationContext(),
						"tv_signup"));
		tv_signup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Checks run in order and the first failure is shown: agreement box, username of 2
				// to 24 characters, password of 6 to 20, then the captcha, which is required only
				// when its row is visible. For example, a 5-character password shows the too-short
				// message.
				if (!readCheck.isChecked()) {
					showToast("请阅读服务协议");
				} else {
					userNameEdit = et_Username.getText().toString();
					userPasswordEdit = et_Password.getText().toString();
					captchaCodeEdit = et_Verifycode.getText().toString();
					if (TextUtils.isEmpty(userNameEdit)) {
						showError("请输入用户名", null);
					} else if (userNameEdit.length() < 2) {
						showError("最少2个字符 ", null);
					} else if (userNameEdit.length() > 24) {
						showError("最多24个字符 ", null);
					} else if (TextUtils.isEmpty(userPasswordEdit)) {
						showError(null, "请输入密码");
					} else if (userPasswordEdit.length() < 6) {
						showError(null, "您输入的密码位数过短");
					} else if (userPasswordEdit.length() > 20) {
						showError(null, "您输入的密码位数过长");
					} else if (layout_Verifycode.getVisibility() == View.VISIBLE
							&& TextUtils.isEmpty(captchaCodeEdit)) {
						showError("请输入验证码", null);
					} else {
						showError(null, null);
						controller.register(userNameEdit, userPasswordEdit,
								captchaCodeEdit, new SignUpController.RegisterCallBack() {

									// Two-argument form, called by the controller when the token
									// step fails. Success is handled the same way as in the
									// three-argument form.
									@Override
									public void callback(boolean success,
											String msg) {
										if (success) {
											SharedPreferences sp = SignUpFragment.this
													.getActivity()
													.getApplicationContext()
													.getSharedPreferences(
															"passwordFile",
															Context.MODE_PRIVATE);
											// Stores the password, encrypted with DESUtils, in the
											// passwordFile preferences under the username as key.
											// If encryption throws, the trace is printed and the
											// event is still posted.
											try {
												DESUtils des = new DESUtils();
												sp.edit()
														.putString(
																userNameEdit,
																des.encrypt(userPasswordEdit))
														.commit();
											} catch (Exception e) {
												e.printStackTrace();
											}
											RegisterResultEvent event = new RegisterResultEvent();
											event.success = success;
											EventBus.getDefault().post(event);
										} else {
											showError(msg, null);
										}
									}

									@Override
									public void callback(boolean success,
											String msg, int code) {
										if (success) {
											SharedPreferences sp = SignUpFragment.this
													.getActivity()
													.getApplicationContext()
													.getSharedPreferences(
															"passwordFile",
															Context.MODE_PRIVATE);
											try {
												DESUtils des = new DESUtils();
												sp.edit()
														.putString(
																userNameEdit,
																des.encrypt(userPasswordEdit))
														.commit();
											} catch (Exception e) {
												e.printStackTrace();
											}
											RegisterResultEvent event = new RegisterResultEvent();
											event.success = success;
											EventBus.getDefault().post(event);
										} else {

											showError(msg, null);
											// Code 406 turns on the captcha row and loads a new
											// image, so the next submit must include a code.
											if (code == 406) {
												layout_Verifycode
														.setVisibility(View.VISIBLE);
												getCapCode();
											}
										}
									}
								});
					}
				}
			}
		});
		tv_passwordError = (TextView) getView().findViewById(
				Utils.getId(this.getActivity().getApplicationContext(),
						"tv_passworderror"));
		tv_passwordErrorBlank = (TextView) getView().findViewById(
				Utils.getId(this.getActivity().getApplicationContext(),
						"tv_passworderror_blank"));

		ib_usernameCancel = (ImageButton) getView().findViewById(
				Utils.getId(this.getActivity().getApplicationContext(),
						"ib_usercancel"));
		ib_usernameCancel.setVisibility(View.INVISIBLE);
		ib_passwordCancel = (ImageButton) getView().findViewById(
				Utils.getId(this.getActivity().getApplicationContext(),
						"ib_passwordcancel"));
		ib_passwordCancel.setVisibility(View.INVISIBLE);

		ib_passwordvisible = (ImageButton) getView().findViewById(
				Utils.getId(this.getActivity().getApplicationContext(),
						"ib_passwordvisible"));
		ib_passwordvisible.setVisibility(View.INVISIBLE);

		ib_passwordvisible.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// isHidden starts as true, so the first click shows the password as plain text.
				if (isHidden) {
					ib_passwordvisible.setImageResource(Utils.getDrawable(SignUpFragment.this.getActivity(),
							"passwordshow_press"));
					et_Password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					ib_passwordvisible.setImageResource(Utils.getDrawable(SignUpFragment.this.getActivity(),
							"passwordnotshow_normal"));
					et_Password.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				isHidden = !isHidden;
				// Changing the input type can move the cursor, so it is put back at the end of the
				// text.
				CharSequence text = et_Password.getText();
				if (text instanceof Spannable) {
					Spannable spanText = (Spannable) text;
					Selection.setSelection(spanText, text.length());
				}
			}
		});
		tv_agreementContent = (TextView) getView().findViewById(
				Utils.getId(this.getActivity().getApplicationContext(),
						"tv_agreement"));
		tv_privacyContent = (TextView) getView().findViewById(
				Utils.getId(this.getActivity().getApplicationContext(),
						"tv_privacy"));
		readCheck = (CheckBox) getView().findViewById(
				Utils.getId(this.getActivity().getApplicationContext(),
						"readcheck"));

		tv_qqsignup = (TextView) getView().findViewById(
				Utils.getId(this.getActivity().getApplicationContext(),
						"tv_qqsignup"));
		tv_qqsignup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The sign-in switch is left to whichever EventBus subscriber handles
				// ToSigninEvent.
				ToSigninEvent event = new ToSigninEvent();
				EventBus.getDefault().post(event);
			}
		});

		// Shared by the two cancel buttons and the two policy links; it picks the action from the
		// clicked view's id.
		View.OnClickListener oClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == ib_usernameCancel.getId()) {
					et_Username.setText("");
				} else if (id == ib_passwordCancel.getId()) {
					et_Password.setText("");
				} else if (id == tv_agreementContent.getId()) {
					Utils.openUrlWithBrowser(
							"http://login.account-portal.example/licence.html?qq-pf-to=pcqq.temporaryc2c",
									SignUpFragment.this.getActivity().getApplicationContext());
				} else if (id == tv_privacyContent.getId()) {
					Utils.openUrlWithBrowser(
							"http://login.account-portal.example/declare.html?qq-pf-to=pcqq.temporaryc2c",
									SignUpFragment.this.getActivity().getApplicationContext());
				}
			}
		};
		ib_usernameCancel.setOnClickListener(oClickListener);
		ib_passwordCancel.setOnClickListener(oClickListener);
		tv_agreementContent.setOnClickListener(oClickListener);
		tv_privacyContent.setOnClickListener(oClickListener);
	}

	/**
	 * success here is the controller's show flag. True shows the captcha row and loads the image;
	 * false hides the row.
	 */
	private void checkHasCode() {
		controller.isNeedCaptchacode(new BaseController.SigninCallBack() {
			@Override
			public void callback(boolean success, String msg) {
				if (success) {
					layout_Verifycode.setVisibility(View.VISIBLE);
					getCapCode();
				} else {
					layout_Verifycode.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * A null bitmap leaves the current image in place.
	 */
	private void getCapCode() {
		controller.getVerifyCode(new SignUpController.GetCapCodeCallBack() {
			@Override
			public void callback(Bitmap bitmap) {
				if (ic_verifycode != null && bitmap != null) {
					ic_verifycode.setImageBitmap(bitmap);
				}
			}
		});
	}

	/**
	 * Both kinds of message share tv_passwordError, and a username message wins if both are given.
	 * With both empty, the error is cleared and the blank placeholder is shown. The pressed state
	 * marks which field's row the error belongs to.
	 */
	private void showError(String usernameError, String passwordError) {
		if (!TextUtils.isEmpty(usernameError)) {
			tv_passwordError.setText(usernameError);
			tv_passwordError.setVisibility(View.VISIBLE);
			tv_passwordErrorBlank.setVisibility(View.GONE);
			layout_Username.setPressed(true);
			layout_Password.setPressed(false);
		} else if (!TextUtils.isEmpty(passwordError)) {
			tv_passwordError.setText(passwordError);
			tv_passwordError.setVisibility(View.VISIBLE);
			tv_passwordErrorBlank.setVisibility(View.GONE);
			layout_Password.setPressed(true);
			layout_Username.setPressed(false);
		} else {
			tv_passwordError.setText("");
			tv_passwordError.setVisibility(View.GONE);
			tv_passwordErrorBlank.setVisibility(View.VISIBLE);
			layout_Password.setPressed(false);
			layout_Username.setPressed(false);
		}
	}

	protected void showToast(String msg) {
		// Empty or null messages are ignored.
		if (!TextUtils.isEmpty(msg)) {
			Toast.makeText(getActivity().getApplicationContext(), msg,
					Toast.LENGTH_LONG).show();
		}
	}

}
