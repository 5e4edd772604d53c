/*
 * Shows a frameless login dialog that hosts one child fragment at a time: sign-in, sign-up, phone
 * binding, auto-login (by cookie or by token), password recovery or progress. It picks the first
 * child from its arguments, the locally stored account, or account extras read from the first
 * content provider that resolves and belongs to this app or shares its signature. After that it
 * swaps children, titles and frames in response to EventBus events. The fields token, passid and
 * currentTag carry state between the startup choice and changeFragmentByTag. Closing posts
 * MainDialogCloseEvent once and unregisters from the bus.
 */
package com.elnezo.account;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elnezo.account.model.Account;
import com.elnezo.account.model.event.AutoSigninEvent;
import com.elnezo.account.model.event.ChangeDialogEvent;
import com.elnezo.account.model.event.CloseEvent;
import com.elnezo.account.model.event.ConfigurationEvent;
import com.elnezo.account.model.event.MainDialogCloseEvent;
import com.elnezo.account.model.event.MainDialogEvent;
import com.elnezo.account.model.event.ProgressDialogEvent;
import com.elnezo.account.model.event.RegisterResultEvent;
import com.elnezo.account.model.event.SignInResultEvent;
import com.elnezo.account.model.event.ToBindPhoneEvent;
import com.elnezo.account.model.event.ToForgetPasswordEvent;
import com.elnezo.account.model.event.ToShowAutoLoginEvent;
import com.elnezo.account.model.event.ToSigninEvent;
import com.elnezo.account.model.event.ToSignupEvent;
import com.elnezo.util.NetActionController;
import com.elnezo.util.Utils;

import de.greenrobot.event.EventBus;

public class MainDialogFragment extends DialogFragment {

	private RelativeLayout ll_title, ll_title_text;
	private ImageView close1 ;
	private ImageButton close2 ;
	private TextView tv_title, tv_title_content,backButton;
	/**
	 * token and passid come from the provider extras or the local account and are copied into the
	 * token auto-login fragment's arguments; currentTag names the child now shown, so the next
	 * switch can hide it.
	 */
	private String token, passid,currentTag;
	/**
	 * Each tag is both the FragmentManager tag and the selector in changeFragmentByTag;
	 * autoSignInTag and autoSigninWithTokenTag both create AutoLoginFragment, but as separate
	 * instances with different arguments.
	 */
	private final static String signInTag="signin",signUpTag="signup",changeBindPhoneTag="changebindphone",autoSignInTag="autosignin",forgetPasswordTag="forgetpassword",progressTag="progressTag",autoSigninWithTokenTag="autosigninwithtoken";
	/**
	 * Each orientation has a target width-to-height ratio plus screen fractions for height-bound
	 * and width-bound sizing; initHeightAndWidth overwrites them on screens under 1080 px tall,
	 * and the new values then persist for later calls.
	 */
	private float
		defaultDialogWidthAndHeightRatio_land = 1.28f,
		defaultDialogWidthRatio_land=320f / 540, defaultDialogHeightRatio_land = 500f / 720,
		defaultDialogWidthAndHeightRatio_port = 1.28f,
		defaultDialogWidthRatio_port=480f / 540, defaultDialogHeightRatio_port = 250f / 540
		;
	int paddingFrameLeft = 0, paddingFrameTop = 0, paddingFrameRight = 0, paddingFrameBottom = 0;
	/** 查询账号提供者，仅当它属于本应用或与本应用签名相同时 */
	private Cursor querySigned(ContentResolver resolver, Uri uri) {
		PackageManager pm = getActivity().getPackageManager();
		// An authority that does not resolve gives null, so the caller moves on to its next URI.
		ProviderInfo provider = pm.resolveContentProvider(uri.getAuthority(), 0);
		String own = getActivity().getPackageName();
		// Passes only when the provider is in this package or PackageManager reports
		// SIGNATURE_MATCH; any other result, such as an unsigned or missing package, also returns
		// null.
		if (provider == null || !(own.equals(provider.packageName)
				|| pm.checkSignatures(own, provider.packageName) == PackageManager.SIGNATURE_MATCH)) {
			return null;
		}
		return resolver.query(uri, null, null, null, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(Utils.getLayout(getActivity().getApplicationContext(), "fragment_main_landscape"), null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if(!isAdded()||getActivity()==null){
			return;
		}
		super.onActivityCreated(savedInstanceState);
		// initView must run before the fragment switches below, because showTitleText writes to
		// the title views it finds.
		initView();
		initHeightAndWidth();
		// Registering here lets the onEventMainThread handlers receive the events posted by the
		// child fragments.
		EventBus.getDefault().register(this);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// A stored sign-out blocks only the two provider-based auto-logins further down;
		// local-account logins still run.
		boolean hassignedout = preferences.getBoolean("hassignedout", false);
		Cursor cursorNew = null;
		if(!(getActivity() ==null||!isAdded()||getActivity().getContentResolver()==null)){
			ContentResolver resolver = getActivity().getContentResolver();
			// 依次尝试各个市场版本的账号提供者（只查询本应用或与本应用签名相同的应用提供的）
			cursorNew = querySigned(resolver, Uri.parse("content://market2345_new_account/accountnew"));
			// Each fallback runs only when every earlier URI gave null, so the first matching
			// provider wins.
			if(cursorNew==null){
				cursorNew = querySigned(resolver, Uri.parse("content://com.market2345_market2345_new_account/accountnew"));
			}
			if(cursorNew==null){
				cursorNew = querySigned(resolver, Uri.parse("content://com.market.chenxiang_market2345_new_account/accountnew"));
			}
			if(cursorNew==null){
				cursorNew = querySigned(resolver, Uri.parse("content://com.androidmarket.dingzhi_market2345_new_account/accountnew"));
			}
			if(cursorNew==null){
				cursorNew = querySigned(resolver, Uri.parse("content://com.market2345.dingzhi_market2345_new_account/accountnew"));
			}
		}
		String regType = "";
		String signincookie="";
		try {
			// Values come from the cursor's extras Bundle, not from its columns, so each row reads
			// the same Bundle; an empty cursor leaves token and passid unchanged, and finally
			// closes the cursor even if reading throws.
			while (cursorNew != null && cursorNew.moveToNext()) {
				Bundle bb = cursorNew.getExtras();
				token = bb.getString("useraccesstoken2345");
				passid = bb.getString("userpassid2345");
				regType = bb.getString("userregtype2345");
				signincookie = bb.getString("signincookie");
			}
		} finally {
			if (cursorNew != null) {
				cursorNew.close();
			}
		}
		// Order of precedence: a "change" argument forces sign-in; a local account uses cookie
		// auto-login; a local token uses token auto-login with stored values; then the provider
		// cookie, then the provider token, both only if the user has not signed out; otherwise
		// sign-in.
		if (getArguments().getBoolean("change",false)) {
			Log.e("lhy", "aaaaaaaaaaaa");
			changeFragmentByTag(signInTag);
			showTitleText(null, null, "2345用户登录");
		}else if (Account.getExistedInstance().isLocalExisted(getActivity().getApplicationContext())) {
			Log.e("lhy", "bbbbbbbbbbbb");
			changeFragmentByTag(autoSignInTag);
		}else if (Account.getExistedInstance().isLocalExistedToken(getActivity().getApplicationContext())) {
			token = Account.getExistedInstance().getUserInfo(Account.INFOKEY_ACCESSTOKEN, getActivity());
			passid = Account.getExistedInstance().getUserInfo(Account.INFOKEY_PASSID, getActivity());
			changeFragmentByTag(autoSigninWithTokenTag);
		} else if (!TextUtils.isEmpty(signincookie)&&!hassignedout) {
			// The provider cookie is stored first, so the auto-login child can read it from the
			// account.
			Account.getExistedInstance().setUserInfo(Account.INFOKEY_SIGNINCOOKIE, signincookie, getActivity());		
			changeFragmentByTag(autoSignInTag);
		} else if (!TextUtils.isEmpty(token)&&!hassignedout) {
			Log.e("lhy", "cccccccccccc");
			Account.getExistedInstance().setUserInfo(Account.INFOKEY_REGTYPE, regType, getActivity());
			changeFragmentByTag(autoSigninWithTokenTag);
		} else {
			Log.e("lhy", "ddddddddddd");
			changeFragmentByTag(signInTag);
			showTitleText(null, null, "2345用户登录");
		}
		// The firstOver flag limits this report to a single call per preferences store; "game2345"
		// is used when no gameid argument is given.
		boolean firstOver=preferences.getBoolean("firstOver", false);
		if (!firstOver) {
			NetActionController.commitAction(0, null, getArguments().getString("gameid","game2345"), getActivity().getApplicationContext());
			preferences.edit().putBoolean("firstOver", true).commit();
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置非标准布局
		setStyle(STYLE_NO_FRAME, Utils.getStyle(getActivity().getApplicationContext(), "dialog"));
		
	}

	public void onEventMainThread(SignInResultEvent event) {
		// Failed sign-ins are ignored here. On success, a user without a phone is sent to phone
		// binding; otherwise the dialog closes through CloseEvent.
		if (event.success) {
			if (!Account.getExistedInstance().hasPhone(getActivity().getApplicationContext())) {
				changeFragmentByTag(changeBindPhoneTag);
				showTitleText("绑定手机", null, "2345用户登录");
			} else {
				EventBus.getDefault().post(new CloseEvent());
			}
		}
	}

	public void onEventMainThread(AutoSigninEvent event) {
		// Results are ignored unless an auto-login child is showing, so a late result cannot pull
		// the user away from a screen they have switched to.
		if (autoSignInTag.equals(currentTag)||autoSigninWithTokenTag.equals(currentTag)) {
			if (event.success) {
				LayoutInflater inflater = getActivity().getLayoutInflater();

				View layout = inflater.inflate(Utils.getLayout(getActivity(), "toast_sign_success"),
						null);
				TextView text = (TextView) layout.findViewById(Utils.getId(getActivity(), "tv_toast_name"));
				text.setText(Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERNAME, getActivity()));
				Toast toast = new Toast(getActivity().getApplicationContext());
				// The toast uses a custom layout with the user name, centred horizontally and 80
				// px below the top.
				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 80);
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setView(layout);
				toast.show();
				// Only a QQ user without a phone is sent to binding; MainDialogEvent restores the
				// main frame before the switch.
				if (!Account.getExistedInstance().hasPhone(getActivity().getApplicationContext())&&Account.getExistedInstance().isQQUser(getActivity().getApplicationContext())) {
					MainDialogEvent et = new MainDialogEvent();
					et.success = true;
					EventBus.getDefault().post(et);
					changeFragmentByTag(changeBindPhoneTag);
					showTitleText("绑定手机", null, "");
				} else {
					EventBus.getDefault().post(new CloseEvent());
				}
			} else {
				// On failure the handlers are called directly rather than posted, so the main
				// frame returns and sign-in shows at once.
				onEventMainThread(new MainDialogEvent());
				onEventMainThread(new ToSigninEvent());
			}
		}

	}

	public void onEventMainThread(RegisterResultEvent event) {
		// Same flow as a successful sign-in: bind a phone if none is known, otherwise close.
		if (event.success) {
			if (!Account.getExistedInstance().hasPhone(getActivity().getApplicationContext())) {
				changeFragmentByTag(changeBindPhoneTag);
				showTitleText("绑定手机", null, "2345用户登录");
			} else {
				EventBus.getDefault().post(new CloseEvent());
			}
		}
	}

	public void onEventMainThread(ToBindPhoneEvent event) {
		// No child switch happens here; the request is only rebroadcast as ChangeDialogEvent for
		// other subscribers.
		EventBus.getDefault().post(new ChangeDialogEvent());
	}

	public void onEventMainThread(ToShowAutoLoginEvent event) {
		changeFragmentByTag(progressTag);
	}

	public void onEventMainThread(ToSignupEvent event) {
		changeFragmentByTag(signUpTag);
		showTitleText(null, null, "2345用户注册");
	}

	public void onEventMainThread(ToSigninEvent event) {
		changeFragmentByTag(signInTag);
		showTitleText(null, null, "2345用户登录");
	}

	public void onEventMainThread(ToForgetPasswordEvent event) {
		changeFragmentByTag(forgetPasswordTag);
		// Passing forgetPasswordTag is what makes showTitleText show the back button.
		showTitleText("找回密码", forgetPasswordTag, "2345用户登录");
	}

	
	/**
	 * 方向改变
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only the new orientation is broadcast; this dialog's own size is not recalculated here.
		ConfigurationEvent event = new ConfigurationEvent();
		event.orientation = newConfig.orientation;
		EventBus.getDefault().post(event);
	}

	protected void showToast(String errorMsg) {
		// Null or empty messages are dropped silently.
		if (!TextUtils.isEmpty(errorMsg)) {
			Toast.makeText(getActivity().getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 根据横竖屏决定dialog宽高
	 */
	public void initHeightAndWidth() {

		Configuration config = getActivity().getResources().getConfiguration();

		int width = 0;
		int height = 0;
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Example for 1280x720 landscape: the small-screen ratios apply, 1.78 ≥ 1.14, so height is
		// about 720×7/9 = 560 and width about 640.
		if(dm.heightPixels<1080){
			defaultDialogWidthAndHeightRatio_land = 1.14285714285714f;//640*560
			defaultDialogWidthRatio_land = 0.59259259259259259259259259259259f;
			defaultDialogHeightRatio_land = 7f/9;
			defaultDialogWidthAndHeightRatio_port = 1.14285714285714f;
			defaultDialogWidthRatio_port = 8f / 9;
			defaultDialogHeightRatio_port = 28f / 54;
		}
		// A screen wider than the target ratio is height-bound, otherwise width-bound. Example for
		// 1920x1080 landscape: 1.78 ≥ 1.28, so height is about 750 and width about 960, with float
		// truncation possibly losing a pixel. Any other orientation value leaves the size 0×0.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			float screen_ratio = (float) dm.widthPixels / dm.heightPixels;

			if (screen_ratio >= defaultDialogWidthAndHeightRatio_land) {
				height = (int) (dm.heightPixels * defaultDialogHeightRatio_land);
				width = (int) (height * defaultDialogWidthAndHeightRatio_land);
			} else {
				width = (int) (dm.widthPixels * defaultDialogWidthRatio_land);
				height = (int) (width / defaultDialogWidthAndHeightRatio_land);
			}

		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			float screen_ratio = (float) dm.widthPixels / dm.heightPixels;
			
			if (screen_ratio >= defaultDialogWidthAndHeightRatio_port) {
				height = (int) (dm.heightPixels * defaultDialogHeightRatio_port);
				width = (int) (height * defaultDialogWidthAndHeightRatio_port);
			}
			else {
				// Example for 1080x1920 portrait: 0.56 < 1.28, so width is 1080×480/540 = 960 and
				// height 960/1.28 = 750.
				width = (int) (dm.widthPixels * defaultDialogWidthRatio_port);
				height = (int) (width / defaultDialogWidthAndHeightRatio_port);	
			}

		}

		getDialog().getWindow().setLayout(width, height);


	}

	private void initView() {
		// Without an inflated view the listeners stay unset.
		if (getView() == null) {
			return;
		}
		ll_title = (RelativeLayout) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "ll_title"));
		tv_title = (TextView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_title"));
		tv_title_content = (TextView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_title_content"));
		ll_title_text = (RelativeLayout) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "ll_title_text"));
		
		backButton= (TextView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_back"));
		close1= (ImageView) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "ib_closebutton1"));
		close2= (ImageButton) getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "ib_closebutton2"));

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both close controls dismiss the dialog, which leads to onDismiss and its close
				// event.
				dismiss();
			}
		};
		close1.setOnClickListener(listener);
		close2.setOnClickListener(listener);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back goes through the bus, so it reaches this class's ToSigninEvent handler like
				// any other sender's event.
				EventBus.getDefault().post(new ToSigninEvent());
			}
		});
	}

	private void showTitleText(String title, String tag, String titleContent) {
		// An empty title shows the plain header with titleContent; a non-empty title shows the
		// text header and ignores titleContent, with the back button only for forgetPasswordTag.
		if (TextUtils.isEmpty(title)) {
			ll_title.setVisibility(View.VISIBLE);
			ll_title_text.setVisibility(View.GONE);
			tv_title_content.setText(titleContent);
		} else {
			ll_title.setVisibility(View.GONE);
			ll_title_text.setVisibility(View.VISIBLE);
			tv_title.setText(title);
			if (forgetPasswordTag.equals(tag)) {
				backButton.setVisibility(View.VISIBLE);
			} else {
				backButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 按tag切换显示的子Fragment，不存在时创建
	 * @param tag
	 */
	private void changeFragmentByTag(String tag) {
		if(TextUtils.isEmpty(tag)){
			return;
		}
		FragmentManager manager = getChildFragmentManager();
		// Children are found by tag, so each one is created once and then reused by hiding and
		// showing it.
		Fragment frag = manager.findFragmentByTag(tag);
		Fragment currentFragment = manager.findFragmentByTag(currentTag);
		FragmentTransaction transaction = manager.beginTransaction();
		if (frag == null) {
			if (signInTag.equals(tag)) {
				frag = new SignInFragment();
			} else if (signUpTag.equals(tag)) {
				frag = new SignUpFragment();
			} else if (changeBindPhoneTag.equals(tag)) {
				frag = new BindTelFragment();
			} else if (autoSignInTag.equals(tag)) {
				frag = new AutoLoginFragment();
			} else if (forgetPasswordTag.equals(tag)) {
				frag = new ForgotPwdFragment();
			}else if (progressTag.equals(tag)) {
				frag = new ProgressFragment();
			}else if (autoSigninWithTokenTag.equals(tag)) {
				frag = new AutoLoginFragment();
				// Arguments are set before the fragment is added; token and passid are copied only
				// at creation, so a reused instance keeps its first values.
				Bundle b = frag.getArguments();
				if (b == null) {
					b = new Bundle();
					frag.setArguments(b);
				}
				b.putBoolean("isCookieLogin", false);
				b.putString("token", token);
				b.putString("passid", passid);
			}
			transaction.add(Utils.getId(getActivity().getApplicationContext(), "content"), frag, tag);
		}
		// When tag equals currentTag, the same fragment is hidden and then shown again in one
		// transaction.
		if(currentFragment!=null){
			transaction.hide(currentFragment);
		}
		transaction.show(frag);
		transaction.commit();
		// currentTag is updated at once, though commit only schedules the transaction.
		currentTag = tag;
	}

	/**
	 * Shared by onDismiss and onDestroy so MainDialogCloseEvent is posted at most once, whichever
	 * runs first.
	 */
	private boolean isClosed=false;
	@Override
	public void onDismiss(DialogInterface dialog) {
		if(!isClosed){
			EventBus.getDefault().post(new MainDialogCloseEvent());
			isClosed=true;
		}
		EventBus.getDefault().unregister(this);
		super.onDismiss(dialog);
	}

	@Override
	public void onDestroy() {
		if(!isClosed){
			EventBus.getDefault().post(new MainDialogCloseEvent());
			isClosed=true;
		}
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	public void onEventMainThread(CloseEvent event) {
		// A CloseEvent goes through onDestroy, which posts the close event if it has not been
		// posted yet and unregisters.
		onDestroy();
	}
	
	public void onEventMainThread(ProgressDialogEvent event){
		// ProgressDialogEvent swaps the main frame for the progress frame; MainDialogEvent below
		// swaps them back.
		getView().findViewById(Utils.getId(getActivity(), "fl_main")).setVisibility(View.GONE);
		getView().findViewById(Utils.getId(getActivity(), "fl_progress")).setVisibility(View.VISIBLE);
	}
	
	public void onEventMainThread(MainDialogEvent event){
		getView().findViewById(Utils.getId(getActivity(), "fl_main")).setVisibility(View.VISIBLE);
		getView().findViewById(Utils.getId(getActivity(), "fl_progress")).setVisibility(View.GONE);
	}
	
}
