/*
 * Runs a phone-number flow in three states kept in status: 1 binds a number to an account that has
 * none, 2 asks for a code sent to the stored number, and 3 takes a new number and code once that
 * check has passed. Send-code and next-step clicks both branch on status and call the matching
 * BindTelController request, whose callbacks update the views. A passing check in state 2 is the
 * only move to state 3. mHandler drives two one-second countdowns, the resend lock on the send
 * button and the auto-close after success, and initStatus resets fields, buttons and timers on
 * creation and on every showing.
 */
package com.elnezo.account.floating.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnezo.account.BaseController;
import com.elnezo.account.floating.BindTelController;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.event.BindPhoneSuccessEvent;
import com.elnezo.util.Utils;

import de.greenrobot.event.EventBus;

public class BindTelFragment extends BackHandledFragment implements View.OnClickListener {

	private EditText editTel;

	private EditText editCode;

	private TextView tvErrorHint;

	private TextView tvbindTel;

	private TextView tvTitle;

	private TextView btnSendCode;

	private TextView btnNextStep;

	private ImageView ivClose;

	/**
	 * Message codes for the two countdowns that share mHandler.
	 */
	private static final int GET_CODE_CONSTANTS = 1;

	private static final int SUCCESS_BACK = 2;

	private LinearLayout llEditTelLayout;

	private LinearLayout llShowTelLayout;

	private LinearLayout llSuccessLayout;
	
	private ScrollView operationLayout;

	private TextView tvBindSuccess;

	private TextView tvBackBtn;

	private TextView tvBackTime;

	/**
	 * 1, 2 or 3. initStatus picks 1 or 2 from the account, and only a passing check in state 2
	 * sets 3.
	 */
	private int status;

	/**
	 * Holds the stored number in state 2, and is cleared on entering state 3. In states 1 and 3 it
	 * is only refreshed by checkTel on a send-code click, so later edits to the field are not
	 * submitted.
	 */
	private String telStr;

	/**
	 * Set on every next-step click.
	 */
	private String verifyCode;

	/**
	 * The code that passed in state 2; state 3 sends it with the new number.
	 */
	private String checkedCode;

	/**
	 * Seconds left on the send-button lock. Each tick shows the value and then decrements it, so
	 * from 60 the labels run from 60 down to 1, and the tick that finds 0 unlocks the button and
	 * resets the value to 60.
	 */
	private int resendCountdown = 60;

	/**
	 * Seconds before the success screen closes itself. From 2 the ticks show 2, then 1, and the
	 * third tick calls onBackPressed, about two seconds after success.
	 */
	private int timeback = 2;

	/**
	 * These stop flags end a pending countdown message without touching the views. Only initStatus
	 * clears them, after dropping the pending messages.
	 */
	private boolean stopBackTimer = false;

	private boolean stopCodeTimer = false;

	private BindTelController controller = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout and every view id are looked up by resource name through Utils.
		View view = inflater.inflate(Utils.getLayout(getActivity(), "fragment_binding_tel"), container, false);
		initView(view);
		initStatus();
		controller = new BindTelController(getActivity());
		return view;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			initStatus();
		} else {
			// Hidden, e.g. by the system back key: the countdowns stop as with the back button.
			stopCodeTimer = true;
			stopBackTimer = true;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Queued countdown ticks are dropped with the screen, as they need its activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacksAndMessages(null);
	}

	private void initStatus() {
		// The state is read from the account record each time, so a number saved by bindSuccess
		// makes the next showing open in state 2.
		if (Account.getExistedInstance().hasPhone(getActivity())) {
			status = 2;
			telStr = Account.getExistedInstance().getUserInfo(Account.INFOKEY_PHONENUMBER, this.getActivity());
		} else {
			status = 1;
		}
		if (status == 1) {
			llEditTelLayout.setVisibility(View.VISIBLE);
			llShowTelLayout.setVisibility(View.GONE);
			tvTitle.setText(Utils.getString(getActivity(), "title_bind_tel"));
		} else {
			llEditTelLayout.setVisibility(View.GONE);
			llShowTelLayout.setVisibility(View.VISIBLE);
			tvTitle.setText(Utils.getString(getActivity(), "title_edit_tel"));
			// Only the masked form of the stored number is shown.
			tvbindTel.setText(getTelNoStr(telStr));
		}
		tvTitle.setVisibility(View.VISIBLE);
		btnNextStep.setEnabled(true);
		btnNextStep.setBackgroundResource(Utils.getDrawable(getActivity(), "selector_signinbutton"));
		btnNextStep.setText("下一步");
		btnSendCode.setEnabled(true);
		btnSendCode.setText(Utils.getString(getActivity(), "forgot_security_code"));
		btnSendCode.setBackgroundResource(Utils.getDrawable(getActivity(), "selector_signinbutton"));
		llSuccessLayout.setVisibility(View.GONE);
		operationLayout.setVisibility(View.VISIBLE);
		tvErrorHint.setVisibility(View.GONE);
		// Ticks still queued from an earlier visit are dropped first, so clearing the flags
		// restarts no old countdown.
		mHandler.removeCallbacksAndMessages(null);
		stopBackTimer = false;
		stopCodeTimer = false;
		timeback = 2;
		resendCountdown = 60;
		editCode.setText("");
		editTel.setText("");
	}

	private void initView(View view) {
		editTel = (EditText) view.findViewById(Utils.getId(getActivity(), "et_tel"));
		editCode = (EditText) view.findViewById(Utils.getId(getActivity(), "et_code"));
		btnSendCode = (TextView) view.findViewById(Utils.getId(getActivity(), "tv_send_code"));
		btnNextStep = (TextView) view.findViewById(Utils.getId(getActivity(), "tv_next_step"));
		tvTitle = (TextView) view.findViewById(Utils.getId(getActivity(), "tv_title"));
		tvbindTel = (TextView) view.findViewById(Utils.getId(getActivity(), "tv_bind_tel"));
		tvErrorHint = (TextView) view.findViewById(Utils.getId(getActivity(), "tv_error_hint"));
		ivClose = (ImageView) view.findViewById(Utils.getId(getActivity(), "close_bind"));
		llEditTelLayout = (LinearLayout) view.findViewById(Utils.getId(getActivity(), "ll_edit_tel"));
		llShowTelLayout = (LinearLayout) view.findViewById(Utils.getId(getActivity(), "ll_show_tel"));
		llSuccessLayout = (LinearLayout) view.findViewById(Utils.getId(getActivity(), "bind_success_layout"));
		operationLayout = (ScrollView) view.findViewById(Utils.getId(getActivity(), "operation_layout"));
		tvBindSuccess = (TextView) view.findViewById(Utils.getId(getActivity(), "bind_success_tip"));
		tvBackTime = (TextView) view.findViewById(Utils.getId(getActivity(), "time_back"));
		tvBackBtn = (TextView) view.findViewById(Utils.getId(getActivity(), "btn_back"));
		btnSendCode.setOnClickListener(this);
		btnNextStep.setOnClickListener(this);
		ivClose.setOnClickListener(this);
		tvBackBtn.setOnClickListener(this);
	}

	/**
	 * One handler serves both countdowns. Each tick posts the next one a second later until its
	 * counter reaches 0, and a set stop flag makes a tick do nothing, which ends that chain.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			switch (what) {
			case GET_CODE_CONSTANTS:
				if (!stopCodeTimer) {
					if (resendCountdown > 0) {
						btnSendCode.setText("重新发送" + resendCountdown + "秒");
						mHandler.sendEmptyMessageDelayed(GET_CODE_CONSTANTS, 1000);
						resendCountdown--;
					} else {
						btnSendCode.setEnabled(true);
						btnSendCode.setText(Utils.getString(getActivity(), "forgot_security_code"));
						btnSendCode.setBackgroundResource(Utils.getDrawable(getActivity(), "selector_signinbutton"));
						resendCountdown = 60;
					}
				}
				break;
			case SUCCESS_BACK:
				if (!stopBackTimer) {
					if (timeback > 0) {
						tvBackTime.setText(timeback + "秒后");
						mHandler.sendEmptyMessageDelayed(SUCCESS_BACK, 1000);
						timeback--;
					} else {
						getActivity().onBackPressed();
						// 返回逻辑
					}
				}
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		// The ids are resolved by name on every click and compared with the clicked view's id.
		if (v.getId() == Utils.getId(getActivity(), "tv_send_code")) {
			handlerSendCodeEvent();
		} else if (v.getId() == Utils.getId(getActivity(), "tv_next_step")) {
			handlerNextStepEvent();
		} else if (v.getId() == Utils.getId(getActivity(), "btn_back") || v.getId() == Utils.getId(getActivity(), "close_bind")) {
			// Both flags are set before leaving, so any tick still queued does nothing.
			stopCodeTimer = true;
			stopBackTimer = true;
			getActivity().onBackPressed();
		}
	}

	/**
	 * In each state the send button locks only after the controller reports success. A failure
	 * message shows both as a toast and in the error hint.
	 */
	private void handlerSendCodeEvent() {
		switch (status) {
		case 1:
			// checkTel reads the number field into telStr and rejects only an empty field.
			if (checkTel()) {
				controller.sendBindCode(telStr, new BaseController.SigninCallBack() {

					@Override
					public void callback(boolean result, String msgStr) {
						Toast.makeText(getActivity(), msgStr, Toast.LENGTH_SHORT).show();
						if (result) {
							btnSendCode.setEnabled(false);
							btnSendCode.setBackgroundResource(Utils.getDrawable(getActivity(), "btn_disabled"));
							tvErrorHint.setVisibility(View.GONE);
							mHandler.sendEmptyMessage(GET_CODE_CONSTANTS);
						} else {
							tvErrorHint.setText(msgStr);
							tvErrorHint.setVisibility(View.VISIBLE);
						}
					}
				});
			} else {
				tvErrorHint.setText("手机号错误");
				tvErrorHint.setVisibility(View.VISIBLE);
			}
			break;
		case 2:
			// State 2 sends to the stored number, so no field is read.
			controller.sendVerifyCode(new BaseController.SigninCallBack() {

				@Override
				public void callback(boolean result, String msgStr) {
					Toast.makeText(getActivity(), msgStr, Toast.LENGTH_SHORT).show();
					if (result) {
						btnSendCode.setEnabled(false);
						btnSendCode.setBackgroundResource(Utils.getDrawable(getActivity(), "btn_disabled"));
						tvErrorHint.setVisibility(View.GONE);
						mHandler.sendEmptyMessage(GET_CODE_CONSTANTS);
					} else {
						tvErrorHint.setText(msgStr);
						tvErrorHint.setVisibility(View.VISIBLE);
					}
				}
			});
			break;
		case 3:
			if (checkTel()) {
				// The new number is sent together with the code that passed in state 2.
				controller.sendEditCode(telStr, checkedCode, new BaseController.SigninCallBack() {

					@Override
					public void callback(boolean result, String msgStr) {
						Toast.makeText(getActivity(), msgStr, Toast.LENGTH_SHORT).show();
						if (result) {
							btnSendCode.setEnabled(false);
							btnSendCode.setBackgroundResource(Utils.getDrawable(getActivity(), "btn_disabled"));
							tvErrorHint.setVisibility(View.GONE);
							mHandler.sendEmptyMessage(GET_CODE_CONSTANTS);
						} else {
							tvErrorHint.setText(msgStr);
							tvErrorHint.setVisibility(View.VISIBLE);
						}
					}
				});
			} else {
				tvErrorHint.setText("手机号错误");
				tvErrorHint.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	private void handlerNextStepEvent() {
		verifyCode = editCode.getText().toString();
		switch (status) {
		case 1:
			// telStr is read from the field only by a send-code click, so the number must have
			// gone through send-code before this step can submit.
			if (TextUtils.isEmpty(telStr) || TextUtils.isEmpty(verifyCode)) {
				tvErrorHint.setText("请输入验证码");
				tvErrorHint.setVisibility(View.VISIBLE);
			} else {
				// The button stays locked while the request runs. A failing callback unlocks it,
				// and success leaves it locked until initStatus runs again.
				btnNextStep.setEnabled(false);
				btnNextStep.setBackgroundResource(Utils.getDrawable(getActivity(), "btn_disabled"));
				btnNextStep.setText("正在加载...");
				controller.bindTel(telStr, verifyCode, new BaseController.SigninCallBack() {

					@Override
					public void callback(boolean result, String msgStr) {
						if (result) {
							bindSuccess();
						} else {
							tvErrorHint.setText(msgStr);
							tvErrorHint.setVisibility(View.VISIBLE);
							btnNextStep.setEnabled(true);
							btnNextStep.setBackgroundResource(Utils.getDrawable(getActivity(), "selector_signinbutton"));
							btnNextStep.setText("下一步");
						}
					}
				});
			}
			break;
		case 2:
			if (TextUtils.isEmpty(verifyCode)) {
				tvErrorHint.setText("请输入验证码");
				tvErrorHint.setVisibility(View.VISIBLE);
			} else {
				btnNextStep.setEnabled(false);
				btnNextStep.setBackgroundResource(Utils.getDrawable(getActivity(), "btn_disabled"));
				btnNextStep.setText("正在加载...");
				controller.checkVerifyCode(verifyCode, new BaseController.SigninCallBack() {

					@Override
					public void callback(boolean result, String msgStr) {
						// The button is unlocked on either outcome, because the form stays in use
						// whether or not the check passes.
						btnNextStep.setEnabled(true);
						btnNextStep.setBackgroundResource(Utils.getDrawable(getActivity(), "selector_signinbutton"));
						btnNextStep.setText("下一步");
						if (result) {
							// On a pass the view swaps to number entry and telStr is cleared, so
							// state 3 needs a fresh send-code click before its next step can
							// submit.
							status = 3;
							checkedCode = verifyCode;
							telStr = null;
							resendCountdown = 0;
							llShowTelLayout.setVisibility(View.GONE);
							llEditTelLayout.setVisibility(View.VISIBLE);
							editTel.setText("");
							editCode.setText("");
							tvErrorHint.setVisibility(View.GONE);
						} else {
							tvErrorHint.setText(msgStr);
							tvErrorHint.setVisibility(View.VISIBLE);
						}
					}
				});
			}
			break;
		case 3:
			if (TextUtils.isEmpty(telStr) || TextUtils.isEmpty(verifyCode)) {
				tvErrorHint.setText("请输入验证码");
				tvErrorHint.setVisibility(View.VISIBLE);
			} else {
				btnNextStep.setEnabled(false);
				btnNextStep.setBackgroundResource(Utils.getDrawable(getActivity(), "btn_disabled"));
				btnNextStep.setText("正在加载...");
				controller.editTel(telStr, verifyCode, new BaseController.SigninCallBack() {

					@Override
					public void callback(boolean result, String msgStr) {
						if (result) {
							bindSuccess();
						} else {
							tvErrorHint.setText(msgStr);
							tvErrorHint.setVisibility(View.VISIBLE);
							btnNextStep.setEnabled(true);
							btnNextStep.setBackgroundResource(Utils.getDrawable(getActivity(), "selector_signinbutton"));
							btnNextStep.setText("下一步");
						}
					}
				});
			}
			break;
		}
	}

	/**
	 * Reached only from the bind and edit callbacks of states 1 and 3. It records that the account
	 * has a phone, saves the number, posts BindPhoneSuccessEvent on the default EventBus and
	 * starts the close countdown.
	 */
	private void bindSuccess() {
		//隐藏号码内容布局
		operationLayout.setVisibility(View.GONE);
		//隐藏前一个标题
		tvTitle.setVisibility(View.GONE);
		//显示成功布局
		llSuccessLayout.setVisibility(View.VISIBLE);
		// The message depends on whether a first number was bound or an existing one was changed.
		if (status == 1) {
			tvBindSuccess.setText(Utils.getString(getActivity(), "success_bind_tel"));
		} else if (status == 3) {
			tvBindSuccess.setText(Utils.getString(getActivity(), "success_edit_tel"));
		}
		Account.getExistedInstance().setUserInfo(Account.INFOKEY_HASPHONE, "1", getActivity());
		// telStr holds the number last read by checkTel, which is the one just sent.
		Account.getExistedInstance().setUserInfo(Account.INFOKEY_PHONENUMBER, telStr, getActivity());
		EventBus.getDefault().post(new BindPhoneSuccessEvent());
		mHandler.sendEmptyMessage(SUCCESS_BACK);
	}

	/**
	 * Masks the characters at positions 3 to 6 of a string of 11 or more characters. For example,
	 * "12345678901" becomes "123****8901". Shorter or empty input is returned unchanged.
	 */
	private String getTelNoStr(String str) {
		if (!TextUtils.isEmpty(str) && str.length() >= 11) {
			return str.subSequence(0, 3) + "****" + str.substring(7);
		}
		return str;
	}

	/**
	 * Only emptiness is checked. Any other text passes.
	 */
	private boolean checkTel() {
		telStr = editTel.getText().toString();
		if (TextUtils.isEmpty(telStr)) {
			return false;
		} else {
			return true;
		}
	}

}
