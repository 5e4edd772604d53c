/*
 * Shows the signed-in account in the floating screen: user name, coin balance and bound phone
 * number, plus rows that switch the host FloatingActivity to the bind-phone, change-password,
 * customer-service and pay fragments. Every value comes from Account.getExistedInstance(), and
 * every click handler casts getActivity() to FloatingActivity, so the host must be one. EventBus
 * delivers BindPhoneSuccessEvent and ChargeSuccessEvent to refresh the phone text and the coin
 * count. Registration runs from onActivityCreated to onDestroy, so events arrive only after the
 * views exist.
 */
package com.elnezo.account.floating.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnezo.account.floating.FloatingActivity;
import com.elnezo.account.floating.utils.PreferenceManager;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.event.BindPhoneSuccessEvent;
import com.elnezo.account.model.event.ChargeSuccessEvent;
import com.elnezo.util.Utils;
import com.drareria.user.UserClient;

import de.greenrobot.event.EventBus;

public class PrivateFragment extends BackHandledFragment {
	private RelativeLayout rl_phone_number;
	private RelativeLayout rl_showpassword;
	private RelativeLayout rl_customer;
	private RelativeLayout rl_pay;
	private TextView hasPhone;
	private TextView tv_2345title;
	private TextView tv_switch;
	private TextView tvCoinCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(Utils.getLayout(getActivity(), "fragment_private"), container, false);
		rl_phone_number = (RelativeLayout) view.findViewById(Utils.getId(getActivity(), "rl_phone_number"));
		rl_showpassword = (RelativeLayout) view.findViewById(Utils.getId(getActivity(), "rl_showpassword"));
		rl_customer = (RelativeLayout) view.findViewById(Utils.getId(getActivity(), "rl_customer"));
		rl_pay = (RelativeLayout) view.findViewById(Utils.getId(getActivity(), "rl_pay"));
		hasPhone = (TextView) view.findViewById(Utils.getId(getActivity(), "tv_hasPhone"));
		tv_2345title = (TextView) view.findViewById(Utils.getId(getActivity(), "tv_2345title"));
		tv_switch = (TextView) view.findViewById(Utils.getId(getActivity(), "tv_switch"));
		tvCoinCount = (TextView) view.findViewById(Utils.getId(getActivity(), "tv_zhangyubi"));

		tv_2345title.setText(Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERNAME, getActivity()));
		setCoinNumView();

		// A registration type of "1" hides the change-password row.
		if ("1".equals(Account.getExistedInstance().getUserInfo(Account.INFOKEY_REGTYPE, getActivity()))) {
			rl_showpassword.setVisibility(View.GONE);
		}

		if (Account.getExistedInstance().hasPhone(getActivity())) {
			Log.i("hasphone", Account.getExistedInstance().getUserInfo(Account.INFOKEY_HASPHONE, getActivity()));
			Log.i("hasphone", Account.getExistedInstance().getUserInfo(Account.INFOKEY_PHONENUMBER, getActivity()));
			hasPhone.setText(Account.getExistedInstance().getUserInfo(Account.INFOKEY_PHONENUMBER, getActivity()));
		} else {
			// With no bound phone, the row shows a prompt to bind now instead of a number.
			hasPhone.setText("立即绑定");
		}

		rl_phone_number.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FloatingActivity activity = (FloatingActivity) getActivity();
				activity.changeFragmentByTag(FloatingActivity.bindTelFragmentTag);

			}
		});

		rl_showpassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FloatingActivity activity = (FloatingActivity) getActivity();
				activity.changeFragmentByTag(FloatingActivity.changePasswordFragmentTag);
			}
		});

		rl_customer.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				FloatingActivity activity = (FloatingActivity) getActivity();
				activity.changeFragmentByTag(FloatingActivity.customerServiceFragmentTag);
			}
		});

		tv_switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing the activity is requested before the sign-out call, which uses the
				// stored game id.
				getActivity().finish();
				UserClient client = new UserClient();
				client.signOutAccount(getActivity(), new PreferenceManager(getActivity()).getGameId());
			}
		});

		rl_pay.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				FloatingActivity activity = (FloatingActivity) getActivity();
				activity.changeFragmentByTag(FloatingActivity.payFragmentTag);
			}
		});
		return view;
	}

	public void onEventMainThread(BindPhoneSuccessEvent event) {
		// The text changes only when the account now reports a phone; otherwise the bind prompt
		// stays.
		if (Account.getExistedInstance().hasPhone(getActivity().getApplicationContext())) {
			hasPhone.setText(Account.getExistedInstance().getUserInfo(Account.INFOKEY_PHONENUMBER, getActivity()));
		}
	}

	public void onEventMainThread(ChargeSuccessEvent event) {
		setCoinNumView();
	}

	/**
	 * Reads the stored coin count, treating null or empty as "0", and shortens large values. For
	 * example, "123456" becomes 12.3456 and is shown as "12.3456万", while "100000" is shown
	 * unchanged.
	 */
	private void setCoinNumView(){
		String coinNum = Account.getExistedInstance().getUserInfo(Account.INFOKEY_COINNUM,getActivity());
		if (TextUtils.isEmpty(coinNum)){
			coinNum = "0";
		}
		double calCoinNum = 0d;
		// 超过十万时以“万”为单位显示
		if (Integer.parseInt(coinNum)>100000) {
			calCoinNum = Integer.parseInt(coinNum) * 1.0 / 10000;
			coinNum = calCoinNum + "万";
		}
		// Checked because an event can call this when the view reference was never set.
		if(tvCoinCount!=null) {
			tvCoinCount.setText(coinNum);
		}
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
}
