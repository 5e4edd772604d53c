/*
 * Runs the sign-in screen: it checks the user name, password and captcha fields, sends an MD5 hash
 * of the password to SignInController, and reports the outcome to the hosting screen through
 * EventBus events. After a successful sign-in it saves the typed password, DES-encrypted and keyed
 * by user name, in the "passwordFile" preferences. Those saved names fill a drop-down popup that
 * can put a saved name and its password back into the fields. The popup opens and closes on the
 * parity of a click counter shared by the arrow button, the row clicks and the dismiss listener. A
 * ConfigurationEvent throws the popup away so it is rebuilt at the new size.
 */
package com.elnezo.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.elnezo.account.floating.utils.DESUtils;
import com.elnezo.account.model.event.ConfigurationEvent;
import com.elnezo.account.model.event.MainDialogEvent;
import com.elnezo.account.model.event.ProgressDialogEvent;
import com.elnezo.account.model.event.SignInResultEvent;
import com.elnezo.account.model.event.ToSigninEvent;
import com.elnezo.account.model.event.ToSignupEvent;
import com.elnezo.util.Utils;
import com.drareria.pay.utils.MD5Utils;

import de.greenrobot.event.EventBus;

public class SignInFragment extends BaseFragment {
	/**
	 * Holds one entry per saved account: the key is the user name and the value is the
	 * DES-encrypted password, so its key set is the list of saved user names.
	 */
	private SharedPreferences sp;
	private TextView tv_tosignup, tv_signin, tv_qqsignin, tv_toforgetpassword, tv_passwordError,tv_passwordErrorBlank;
	private LinearLayout layout_Username, layout_Password, layout_Verifycode;
	private EditText et_Username, et_Password, et_Verifycode;
	private String userNameEdit, userPasswordEdit, captchaCodeEdit;
	private ImageButton ib_PasswordCancel, ib_UsernameCancel, ib_passwordvisible, ib_UsernameDown;
	private ImageView ic_verifycode;

	/**
	 * True while the password field masks its text; the eye button flips it each time it is
	 * clicked.
	 */
	private boolean isHidden = true;
	private SignInController controller;
	/**
	 * Built lazily by initPopupWindow on the first open and kept until a ConfigurationEvent sets
	 * it back to null.
	 */
	private PopupWindow popView = null;
	private String[] users;
	/**
	 * The popup is open while this is odd and closed while it is even. For example, 0 becomes 1 on
	 * a click and the popup opens; setting it to 2 closes the popup, and the next click gives 3,
	 * which opens it again.
	 */
	private int usernameDownDrawableClickTimes = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The layout is looked up by name through Utils.getLayout and inflated without a parent,
		// so any layout params in its root are not applied.
		return inflater.inflate(Utils.getLayout(getActivity().getApplicationContext(),
				"fragment_signin_landscape"), null);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The controller and preferences must exist before initView, because initView reads saved
		// user names from sp and the click handlers call the controller.
		controller = new SignInController(getActivity().getApplicationContext());
		sp = getActivity().getApplicationContext().getSharedPreferences("passwordFile", Context.MODE_PRIVATE);
		initView();
		EventBus.getDefault().register(this);
		// if need captcha code
		checkHasCode();
	}

	@SuppressWarnings("unused")
	public void onEventMainThread(ConfigurationEvent event) {
		// The popup's size comes from layout_Username when it is built, so after a configuration
		// change it is dismissed and set to null to force a rebuild at the new size.
		if (popView != null && popView.isShowing()) {
			usernameDownDrawableClickTimes = 0;
			popView.dismiss();
			popView = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onActivityCreated so the bus stops delivering events to
		// a destroyed fragment.
		EventBus.getDefault().unregister(this);
	}

	private void initView() {
		layout_Username = (LinearLayout) getView().findViewById(Utils.getId(getActivity().getApplicationContext(),
				"ll_username"));
		et_Username = (EditText) getView().findViewById(Utils.getId(getActivity().getApplicationContext(),
				"et_username"));
		et_Username.clearFocus();
		layout_Password = (LinearLayout) getView().findViewById(Utils.getId(getActivity().getApplicationContext(),
				"ll_password"));
		et_Password = (EditText) getView().findViewById(Utils.getId(getActivity().getApplicationContext(),
				"et_password"));
		et_Password.clearFocus();
		layout_Verifycode = (LinearLayout) getView().findViewById(Utils.getId(
				getActivity().getApplicationContext(), "ll_verifycode"));
		et_Verifycode = (EditText) getView().findViewById(Utils.getId(
				getActivity().getApplicationContext(), "et_verifycode"));
		ic_verifycode = (ImageView) getView().findViewById(Utils.getId(
				getActivity().getApplicationContext(), "ic_verifycode"));

		// Stays hidden until checkHasCode reports that a captcha is needed.
		layout_Verifycode.setVisibility(View.GONE);
		ic_verifycode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getCapCode();
			}
		});

		// One shared listener marks the username or password row as selected while its field has
		// focus, so the row's selector drawable can show the focus.
		OnFocusChangeListener focusListener = new OnFocusChangeListener() {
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
				}
			}
		};
		et_Username.setOnFocusChangeListener(focusListener);
		et_Password.setOnFocusChangeListener(focusListener);

		tv_signin = (TextView) getView().findViewById(Utils.getId(
				getActivity().getApplicationContext(), "tv_signin"));
		tv_signin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				userNameEdit = et_Username.getText().toString();
				userPasswordEdit = et_Password.getText().toString();
				captchaCodeEdit = et_Verifycode.getText().toString();
				// The captcha field is cleared on every attempt, so a failed attempt always needs
				// a new code.
				et_Verifycode.setText("");
				if (TextUtils.isEmpty(userNameEdit)) {
					showError("请输入用户名", null);
					return;
				}

				if (TextUtils.isEmpty(userPasswordEdit)) {
					showError(null, "请输入密码");
					return;
				}

				// The captcha is only required while its row is visible. Otherwise captchaCodeEdit
				// is sent as the user typed it, which may be empty.
				if (layout_Verifycode.getVisibility() == View.VISIBLE) {
					// input captchaCode when captchaCode to show
					if (TextUtils.isEmpty(captchaCodeEdit)) {
						showError("请输入验证码", null);
						return;
					}
				}

				// Posts the event that shows the progress dialog. The callback's MainDialogEvent
				// is what closes it.
				ProgressDialogEvent event = new ProgressDialogEvent();
				EventBus.getDefault().post(event);

				// Clears any earlier error, because validation passed.
				showError(null, null);
				// Only the MD5 hash goes to the controller. The plain text in userPasswordEdit is
				// kept for the saved-password store below.
				String userPassword = MD5Utils.string2MD5(userPasswordEdit);
				if (!TextUtils.isEmpty(userPassword)) {
					controller.signIn(userNameEdit,
							userPassword, captchaCodeEdit,
							new BaseController.SigninCallBack() {
								@Override
								public void callback(boolean success, String msg) {
									// cancel dialog before return
									MainDialogEvent et = new MainDialogEvent();
									et.success = success;
									EventBus.getDefault().post(et);

									if (success) {
										// keep username and password
										try {
											DESUtils des = new DESUtils();
											sp.edit().putString(userNameEdit, des.encrypt(userPasswordEdit)).commit();
										} catch (Exception e) {
											e.printStackTrace();
										}
										SignInResultEvent event = new SignInResultEvent();
										event.success = success;
										EventBus.getDefault().post(event);
									} else {
										// toast msg
										Toast.makeText(
												getActivity(), msg, Toast.LENGTH_SHORT).show();

										showError(msg, null);

										// A failed attempt may mean the server now wants a
										// captcha, so the need is checked again and a new image is
										// fetched if so.
										checkHasCode();
									}
								}
							});
				}
			}
		});

		tv_passwordError = (TextView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(),
				"tv_passworderror"));
		tv_passwordErrorBlank = (TextView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(),
				"tv_passworderror_blank"));

		ib_UsernameCancel = (ImageButton) getView().findViewById(Utils.getId(getActivity()
				.getApplicationContext(), "ib_usercancel"));
		ib_PasswordCancel = (ImageButton) getView().findViewById(Utils.getId(getActivity()
				.getApplicationContext(), "ib_passwordcancel"));
		ib_PasswordCancel.setVisibility(View.INVISIBLE);
		ib_passwordvisible = (ImageButton) getView().findViewById(Utils.getId(getActivity().getApplicationContext(),
				"ib_passwordvisible"));
		ib_passwordvisible.setVisibility(View.INVISIBLE);
		ib_passwordvisible.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The input type is switched between visible text and masked password, and the
				// icon changes to match the new state.
				if (isHidden) {
					ib_passwordvisible.setImageResource(Utils.getDrawable(getActivity(), "passwordshow_press"));
					et_Password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					ib_passwordvisible.setImageResource(Utils.getDrawable(getActivity(), "passwordnotshow_normal"));
					et_Password.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				isHidden = !isHidden;
				// Changing the input type moves the cursor to the start, so it is put back at the
				// end of the text.
				CharSequence charSequence = et_Password.getText();
				if (charSequence instanceof Spannable) {
					Spannable spanText = (Spannable) charSequence;
					Selection.setSelection(spanText, charSequence.length());
				}
			}
		});

		ib_UsernameDown = (ImageButton) getView().findViewById(Utils.getId(getActivity()
				.getApplicationContext(), "ib_down"));

		// The saved user names decide whether the arrow button or the clear button is offered.
		String[] preUsers = null;
		if (sp.getAll() != null) {
			preUsers = sp.getAll().keySet().toArray(new String[]{});
		}

		// The clear-button watcher is only added when no accounts are saved. With saved accounts
		// the clear button stays GONE and the arrow button is shown in its place.
		if (preUsers != null && preUsers.length == 0) {
			et_Username.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (s != null && s.length() > 0) {
						ib_UsernameCancel.setVisibility(View.VISIBLE);
					} else {
						ib_UsernameCancel.setVisibility(View.INVISIBLE);
					}
				}
			});
		}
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
				// The clear and eye buttons only appear while the password field holds text.
				if (s != null && s.length() > 0) {
					ib_PasswordCancel.setVisibility(View.VISIBLE);
					ib_passwordvisible.setVisibility(View.VISIBLE);
				} else {
					ib_PasswordCancel.setVisibility(View.INVISIBLE);
					ib_passwordvisible.setVisibility(View.INVISIBLE);
				}
			}
		});
		if (preUsers != null && preUsers.length > 0) {
			ib_UsernameDown.setVisibility(View.VISIBLE);
			ib_UsernameCancel.setVisibility(View.GONE);
		} else {
			ib_UsernameDown.setVisibility(View.GONE);
			ib_UsernameCancel.setVisibility(View.INVISIBLE);
		}

		tv_qqsignin = (TextView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(),
				"tv_qqsignin"));
		tv_qqsignin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("pg", "00000");
				// Same flow as the password sign-in: post the progress event, then close the
				// dialog from the QQController callback. On failure it posts ToSigninEvent and
				// shows the message, but it saves no password.
				ProgressDialogEvent event = new ProgressDialogEvent();
				EventBus.getDefault().post(event);
				QQController controller = new QQController();
				controller.signInWithQQ(getActivity(),
						new BaseController.SigninCallBack() {
							@Override
							public void callback(boolean success, String msg) {
								// cancel dialog before return
								MainDialogEvent et = new MainDialogEvent();
								et.success = success;
								EventBus.getDefault().post(et);

								if (success) {
									SignInResultEvent event = new SignInResultEvent();
									event.success = success;
									EventBus.getDefault().post(event);
								} else {
									ToSigninEvent event = new ToSigninEvent();
									EventBus.getDefault().post(event);
									showError(msg, null);
								}
							}
						});
			}
		});

		tv_tosignup = (TextView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(),
				"tv_tosignup"));
		tv_toforgetpassword = (TextView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(),
				"tv_forgetpassword"));

		// One listener serves five views and picks the action by comparing view ids.
		OnClickListener oClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				if (id == tv_tosignup.getId()) {
					ToSignupEvent event = new ToSignupEvent();
					EventBus.getDefault().post(event);
				} else if (id == tv_toforgetpassword.getId()) {
					Utils.openUrlWithBrowser("http://login.vendor.example/find?type=password",
							getActivity().getApplicationContext());
				} else if (id == ib_UsernameCancel.getId()) {
					et_Username.setText("");
				} else if (id == ib_PasswordCancel.getId()) {
					et_Password.setText("");
				} else if (id == ib_UsernameDown.getId()) {
					// Each arrow click flips the parity of the counter, and usernameDownToggle
					// opens or closes the popup to match.
					usernameDownDrawableClickTimes++;
					usernameDownToggle();
				}
			}
		};

		tv_tosignup.setOnClickListener(oClickListener);
		tv_toforgetpassword.setOnClickListener(oClickListener);
		ib_UsernameCancel.setOnClickListener(oClickListener);
		ib_PasswordCancel.setOnClickListener(oClickListener);
		ib_UsernameDown.setOnClickListener(oClickListener);
	}


	private void initPopupWindow() {
		// Each row in the popup takes the height of the username row, and the popup takes its
		// width, so the list lines up under the field.
		final int height = layout_Username.getHeight();
		int width = layout_Username.getWidth();

		// rootLayout
		final LinearLayout rootLayout = (LinearLayout) getActivity().
				getLayoutInflater().inflate(Utils.getLayout(
				getActivity().getApplicationContext(), "poupwindiw_usersdown"), null);

		// add usernames layout
		users = new String[sp.getAll().size()];
		// The list is a snapshot of the saved names taken when the popup is built, so names saved
		// later only show after the popup is rebuilt.
		users = sp.getAll().keySet().toArray(new String[]{});

		LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				height);

		// textView layout listener
		OnClickListener textClickListener = new OnClickListener() {
			// Clicking a saved name fills the name and its decrypted password. If decryption
			// fails, only the user name changes. The popup is then closed by forcing the counter
			// to an even value.
			public void onClick(View v) {
				String username = ((TextView) v).getText().toString();
				et_Username.setText(username);
				String pd = sp.getString(username, "");
				try {
					DESUtils des = new DESUtils();
					et_Password.setText(des.decrypt(pd));
				} catch (Exception e) {
					e.printStackTrace();
				}
				usernameDownDrawableClickTimes = 2;
				usernameDownToggle();
			}
		};

		String username = "";
		TextView textView;
		ImageButton imageButton;
		for (int i = 0; i < users.length; i++) {
			LinearLayout ll_textView = (LinearLayout) getActivity().getLayoutInflater().
					inflate(Utils.getLayout(getActivity().getApplicationContext(),
							"textview_downuser"), null);
			textView = (TextView) ll_textView.findViewById(Utils.getId(getActivity().getApplicationContext(),
					"tv_user"));
			username = users[i];
			textView.setText(username);
			textView.setOnClickListener(textClickListener);

			// delete username image button
			imageButton = (ImageButton) ll_textView.findViewById(Utils.getId(getActivity().getApplicationContext(),
					"ib_userdelete"));
			imageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the row from the list, then reads the name from the row's first
					// child and deletes that saved account. If the deleted name is the one in the
					// field, both fields are cleared.
					rootLayout.removeView((ViewGroup) v.getParent());
					// delete saved user
					String dUser = ((TextView) (((ViewGroup) v.getParent()).getChildAt(0))).getText().toString();
					sp.edit().remove(dUser).commit();
					// clear input boxes
					String username = et_Username.getText().toString();
					if (username.equals(dUser)) {
						et_Username.setText("");
						et_Password.setText("");
					}
					// if no username, delete down button
					if (rootLayout.getChildCount() < 1) {
						ib_UsernameDown.setVisibility(View.GONE);
					}
				}
			});

			//add username layout
			rootLayout.addView(ll_textView, llLayoutParams);
		}

		// username popupwindow
		popView = new PopupWindow(rootLayout, width, ViewGroup.LayoutParams.WRAP_CONTENT);

		// make outside touchable
		popView.setFocusable(true);
		popView.setOutsideTouchable(true);

		// set background drawable
		popView.setBackgroundDrawable(new ColorDrawable(
				getResources().getColor(Utils.getColor(getActivity().getApplicationContext(),
						"color_userdown_nomal"))));

		// refresh status required
		popView.update();

		// must set after popView init
        popView.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
				// Any dismissal, including an outside touch, sets the counter to an even value so
				// the arrow icon resets and the next click opens the popup.
				usernameDownDrawableClickTimes = 2;
				usernameDownToggle();
            }
        });

	}

	/**
	 * Shows the up arrow and opens the popup, building it first if needed, when the counter is
	 * odd. Shows the down arrow and closes it when the counter is even. The isShowing checks stop
	 * a double show or dismiss.
	 */
	private void usernameDownToggle() {
		if (usernameDownDrawableClickTimes % 2 == 1) {
			ib_UsernameDown.setImageDrawable(
					getResources().getDrawable(Utils.getDrawable(getActivity().getApplicationContext(),
							"selector_usereditup")));
			if (popView == null) {
				initPopupWindow();
			}
			if (!popView.isShowing()) {
				popView.showAsDropDown(layout_Username);
			}
		} else {
			ib_UsernameDown.setImageDrawable(
					getResources().getDrawable(Utils.getDrawable(getActivity().getApplicationContext(),
							"selector_usereditdown")));
			if (popView != null && popView.isShowing())
				popView.dismiss();
		}
	}

	/**
	 * Asks the controller whether a captcha is needed. If one is, the row is shown and a fresh
	 * image is fetched.
	 */
	private void checkHasCode() {
		controller.isNeedCaptchacode(new BaseController.SigninCallBack() {
			@Override
			public void callback(boolean show, String msg) {
				if (show) {
					layout_Verifycode.setVisibility(View.VISIBLE);
					getCapCode();
				} else {
					layout_Verifycode.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Loads a new captcha image into ic_verifycode. A null bitmap leaves the old image in place.
	 * Clicking the image calls this again.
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
	 * Name errors and password errors share one text view, and the name error wins if both are
	 * given. An empty text view and a blank placeholder swap visibility, and the pressed state
	 * marks the row at fault. Passing null for both clears the error.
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


	/**
	 * Shows a long toast and skips null or empty messages.
	 */
	protected void showToast(String msg) {
		if (!TextUtils.isEmpty(msg)) {
			Toast.makeText(
					getActivity().getApplicationContext(), msg, Toast.LENGTH_LONG)
					.show();
		}
	}
}
