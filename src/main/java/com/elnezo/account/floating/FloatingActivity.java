/*
 * Hosts a floating account panel. It picks a landscape or portrait layout from the current
 * orientation, fills a header with the user name, avatar and real-name status, and swaps tab pages
 * inside a "content" container. Radio checks, header taps, back presses and gotoBindPhone all
 * route through changeFragmentByTag. That method reuses fragments looked up by string tag and
 * records the current tag and the back-handling fragment. The activity is registered on the
 * default EventBus between onCreate and onDestroy, and onActivityResult turns a pay_result extra
 * into a posted UnionPayFinishEvent.
 */
package com.elnezo.account.floating;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elnezo.account.AuthenticationActivity;
import com.elnezo.account.floating.fragment.BackHandledFragment;
import com.elnezo.account.floating.fragment.BindTelFragment;
import com.elnezo.account.floating.fragment.ChangePasswordFragment;
import com.elnezo.account.floating.fragment.CustomerServiceFragment;
import com.elnezo.account.floating.fragment.EventFragment;
import com.elnezo.account.floating.fragment.GiftFragment;
import com.elnezo.account.floating.fragment.PayFragment;
import com.elnezo.account.floating.fragment.PrivateFragment;
import com.elnezo.account.floating.fragment.VoucherFragment;
import com.elnezo.account.floating.image.ImageLoader;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.event.ChargeSuccessEvent;
import com.elnezo.account.model.event.UnionPayFinishEvent;
import com.elnezo.util.Utils;
import com.ipaynow.plugin.api.IpaynowPlugin;

import de.greenrobot.event.EventBus;

public class FloatingActivity extends FragmentActivity implements
		BackHandledFragment.BackHandledInterface {
	/**
	 * 礼包
	 */
	public static String giftFragmentTag = "giftFragmentTag";
	/**
	 * 个人中心
	 */
	public static String privateFragmentTag = "privateFragmentTag";
	/**
	 * 客户服务
	 */
	public static String customerServiceFragmentTag = "customerServiceFragmentTag";

	/**
	 * 充值
	 */
	public static String payFragmentTag = "payFragmentTag";
	/**
	 * 活动
	 */
	public static String eventFragmentTag = "eventFragmentTag";
	/**
	 * 绑定手机
	 */
	public static String bindTelFragmentTag = "bindingTelFragmentTag";
	/**
	 * 更改密码
	 */
	public static String changePasswordFragmentTag = "changePasswordFragmentTag";
	/**
	 * 代金券
	 */
	public static String voucherFragmentTag = "voucherFragmentTag";

	

	private LinearLayout ll_back;
	private LinearLayout ll_top;
	private TextView username;
	private TextView tv_authen;

	/**
	 * 礼包
	 */
	private RadioButton rb_gift;
	/**
	 * 个人中心
	 */
	private RadioButton rb_private;
	/**
	 * 充值
	 */
	private RadioButton rb_pay;
	/**
	 * 活动
	 */
	private RadioButton rb_event;

	private ImageView avatar;
	/**
	 * Last shown page that is a BackHandledFragment; onBackPressed branches on its concrete class.
	 */
	private BackHandledFragment mBackHandledFragment;
	/**
	 * Tag of the page now shown, so the next switch can find and hide it.
	 */
	private String currentTag;
	private Configuration configuration;
	/**
	 * One-shot flag: when set, the next check of the private tab opens the bind-phone page instead
	 * of the private page.
	 */
	private boolean toBindPhone = false;
	/**
	 * Pay result code sent with UnionPayFinishEvent: 0 cancel, 1 success, 2 fail.
	 */
	public int unionPayResult;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is chosen once from the orientation at creation time.
		configuration = getResources().getConfiguration(); // 获取设置的配置信息
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {// 判断横竖屏 landscape:景象的横幅
			setContentView(Utils.getLayout(this, "activity_floating_landscape"));
		} else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) { // portrait:画像的竖向
			setContentView(Utils.getLayout(this, "activity_floating_portrait"));
		}
		IpaynowPlugin.getInstance().init(this);

		// initView must run first: it looks up the views and installs the radio listener that the
		// setChecked calls below depend on.
		initView();
		initClickListener();
		// The "type" extra picks the starting tab by checking its radio, which fires the listener
		// and shows the page; a missing or unknown value checks no tab here.
		String type = getIntent().getStringExtra("type");
		if ("个人中心".equals(type)) {
			rb_private.setChecked(true);

		} else if ("礼包".equals(type)) {
			rb_gift.setChecked(true);
		} else if ("代金券".equals(type)) {
			rb_pay.setChecked(true);
		} else if ("活动".equals(type)) {
			rb_event.setChecked(true);
		}else if("bindPhone".equals(type)){
			toBindPhone = true;
			rb_private.setChecked(true);
		}

		/**
		 * 注册eventBus
		 */
		EventBus.getDefault().register(this);

	}
	
	/**
	 * 处理充值之后的事件
	 */
	public void onEventMainThread(ChargeSuccessEvent event){
		// Reads the coin count again after a charge. An empty value becomes "0" so parseInt has a
		// number; a non-numeric value would still throw NumberFormatException.
		String coin = Account.getExistedInstance().getUserInfo(Account.INFOKEY_COINNUM, this);
		if (TextUtils.isEmpty(coin))
			coin = "0";
		if (Integer.parseInt(coin) > 100000) {
			// Counts above 100000 are shown in units of ten thousand, e.g. "250000" gives
			// 250000*1.0/10000 = 25.0 and becomes "25.0万"; "100000" itself stays as it is.
			coin = Integer.parseInt(coin) * 1.0 / 10000 + "万";
		}
		String coinText = getResources().getString(
				Utils.getString(this, "user_coin_num"));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the register call in onCreate so the bus drops its reference to this
		// activity.
		EventBus.getDefault().unregister(this);
	}

	

	private void initView() {
		ll_back = (LinearLayout) findViewById(Utils.getId(this, "ll_back"));
		ll_top = (LinearLayout) findViewById(Utils.getId(this, "ll_top"));
		username = (TextView) findViewById(Utils.getId(this, "username"));
		username.setText(Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERNAME, this));
		tv_authen = (TextView) findViewById(Utils.getId(this, "authentication"));
		String coin = Account.getExistedInstance().getUserInfo(Account.INFOKEY_COINNUM, this);
		if (TextUtils.isEmpty(coin))
			coin = "0";
		// Same coin formatting as in onEventMainThread: empty becomes "0", and values over 100000
		// become ten-thousand units with the 万 suffix.
		if (Integer.parseInt(coin) > 100000) {
			coin = Integer.parseInt(coin) * 1.0 / 10000 + "万";
		}
		avatar = (ImageView) findViewById(Utils.getId(this, "avartar"));
		// The bundled drawable is the avatar background, and its bitmap is passed to the image
		// loader together with the account's avatar URL.
		avatar.setBackgroundDrawable(getResources().getDrawable(
				Utils.getDrawable(this, "_2345icon")));

		BitmapDrawable defaultBitmap = (BitmapDrawable) getResources()
				.getDrawable(Utils.getDrawable(this, "_2345icon"));
		ImageLoader imageLoader = ImageLoader.getInstance(3,
				ImageLoader.Type.LIFO, getApplicationContext());
		imageLoader.loadImage(Account.getExistedInstance().getUserInfo(Account.INFOKEY_AVATARURL, this),
				avatar, true,defaultBitmap.getBitmap());

		rb_gift = (RadioButton) findViewById(Utils.getId(this, "rb_gift"));
		rb_private = (RadioButton) findViewById(Utils
				.getId(this, "rb_private"));
		rb_pay = (RadioButton) findViewById(Utils.getId(this, "rb_pay"));
		rb_event = (RadioButton) findViewById(Utils.getId(this, "rb_event"));
		MyRadioGroup radioGroup = (MyRadioGroup) findViewById(Utils.getId(this,
				"rgroup"));
		// Maps each checked radio id to a page tag; the ids are resolved by name each time through
		// Utils.getId.
		radioGroup.setOnCheckedChangeListener(new MyRadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(MyRadioGroup radioGroup, int checkedId) {
				if (checkedId == Utils.getId(FloatingActivity.this, "rb_gift")) {
					changeFragmentByTag(giftFragmentTag);
				} else if (checkedId == Utils.getId(FloatingActivity.this,
						"rb_private")) {
					// The flag is consumed here and cleared, so later checks of the private tab
					// show the private page again.
					if(toBindPhone){
						changeFragmentByTag(bindTelFragmentTag);
						toBindPhone = false;
					}else
					changeFragmentByTag(privateFragmentTag);
				} else if (checkedId == Utils.getId(FloatingActivity.this,
						"rb_pay")) {
					// The pay tab opens the voucher page, not PayFragment.
					changeFragmentByTag(voucherFragmentTag);
				} else if (checkedId == Utils.getId(FloatingActivity.this,
						"rb_event")) {
					changeFragmentByTag(eventFragmentTag);
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the badge updates after returning from AuthenticationActivity.
		// When the user is verified, the view is disabled and its click listener no longer fires.
		if (null != tv_authen) {
			boolean isRealName = Account.getExistedInstance().isRealName(
					getApplicationContext());
			if (isRealName) {
				tv_authen.setText("已认证");
				tv_authen.setTextColor(getResources().getColor(
						(Utils.getColor(getApplicationContext(),
								"color_white_text_disabled"))));
				tv_authen.setBackgroundResource(Utils.getDrawable(
						getApplicationContext(),
						"selector_authentication_disabled"));
				tv_authen.setEnabled(false);
			} else {
				tv_authen.setText("实名认证");
				tv_authen.setTextColor(getResources().getColor(
						(Utils.getColor(getApplicationContext(),
								"color_white"))));
				tv_authen.setBackgroundResource(Utils.getDrawable(
						getApplicationContext(), "selector_authentication"));
				tv_authen.setEnabled(true);
			}
		}
	}
	

	private void initClickListener() {
		ll_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ll_top.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the header jumps to the private tab; if that tab is already checked, no
				// change event fires.
				rb_private.setChecked(true);
			}
		});

		tv_authen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			    Intent intent = new Intent(FloatingActivity.this, AuthenticationActivity.class);
			    startActivity(intent);
			}
		});
	}
	
	/**
	 * Entry point for pages that need to send the user to the bind-phone page through the private
	 * tab. When that tab is already checked, checking it again fires no change, so the page is
	 * opened directly.
	 */
	public void gotoBindPhone(){
		if (rb_private.isChecked()) {
			changeFragmentByTag(bindTelFragmentTag);
			return;
		}
		toBindPhone = true;
		rb_private.setChecked(true);
	}

	/**
	 * Shows the page for tag, building it on first use, and hides the current page. An empty tag
	 * does nothing.
	 */
	public void changeFragmentByTag(String tag) {
		if (TextUtils.isEmpty(tag))
			return;

		FragmentManager fragmentManager = getSupportFragmentManager();
		// A fragment found by tag is reused, so hidden pages keep their state between switches.
		Fragment frag = fragmentManager.findFragmentByTag(tag);
		Fragment currentFragment = fragmentManager
				.findFragmentByTag(currentTag);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (frag == null) {
			if(giftFragmentTag.equals(tag)){
				frag = new GiftFragment();
			}else if(privateFragmentTag.equals(tag)){
				frag = new PrivateFragment();
			}else if(changePasswordFragmentTag.equals(tag)){
				frag = new ChangePasswordFragment();
			}else if(bindTelFragmentTag.equals(tag)){
				frag = new BindTelFragment();
			}else if(customerServiceFragmentTag.equals(tag)){
				frag = new CustomerServiceFragment();
			}else if(voucherFragmentTag.equals(tag)){
				frag = new VoucherFragment();
			}else if(payFragmentTag.equals(tag)){
				frag = new PayFragment();
			}else if(eventFragmentTag.equals(tag)){
				frag = new EventFragment();
			}
			
			// New pages are added under their tag so findFragmentByTag finds them on later calls.
			transaction.add(Utils.getId(this, "content"), frag, tag);
		}

		if (currentFragment != null) {
			transaction.hide(currentFragment);
			// A PayFragment is removed as well as hidden, so the next switch to the pay tag builds
			// a fresh one.
			if(currentFragment instanceof PayFragment){
				transaction.remove(currentFragment);
			}
		}
		transaction.show(frag);
		transaction.commit();
		// Only BackHandledFragment pages replace the fragment that onBackPressed consults.
		if (frag instanceof BackHandledFragment) {
			setSelectedFragment((BackHandledFragment) frag);
		}
		// Updated last, after the commit, so the next call hides this page.
		currentTag = tag;

	}

	@Override
	public void setSelectedFragment(BackHandledFragment backHandledFragment) {
		this.mBackHandledFragment = backHandledFragment;
	}

	@Override
	public void onBackPressed() {
		// The change-password, bind-phone, customer-service and pay pages go back to the private
		// page instead of closing the activity. The voucher page handles back itself, and any
		// other recorded page, or none, falls through to the default behaviour.
		if (mBackHandledFragment != null&&mBackHandledFragment instanceof ChangePasswordFragment) {
			changeFragmentByTag(privateFragmentTag);
		} else if (mBackHandledFragment != null&&mBackHandledFragment instanceof BindTelFragment) {
			changeFragmentByTag(privateFragmentTag);
		}else if (mBackHandledFragment != null&&mBackHandledFragment instanceof CustomerServiceFragment) {
			changeFragmentByTag(privateFragmentTag);
		}else if(mBackHandledFragment != null&&mBackHandledFragment instanceof PayFragment){
			changeFragmentByTag(privateFragmentTag);
		}else if(mBackHandledFragment != null&&mBackHandledFragment instanceof VoucherFragment){
			VoucherFragment  vFragment=(VoucherFragment) mBackHandledFragment;
			vFragment.onBackPressed();
		}else {
			super.onBackPressed();
		}
	} 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         // Results without data are ignored. Otherwise pay_result maps "cancel" to 0, "success" to
         // 1 and "fail" to 2; any other string reposts the previous code.
         if (data != null) {
              String str = data.getStringExtra("pay_result");
              if ("cancel".equals(str)) {
            	  unionPayResult = 0;
              } else if ("fail".equals(str)) {
            	  unionPayResult = 2;
              } else if ("success".equals(str)) {
            	  unionPayResult = 1;
              }
              // Subscribers on the default bus receive the mapped code.
              UnionPayFinishEvent event  = new UnionPayFinishEvent();
              event.result = unionPayResult;
              EventBus.getDefault().post(event);
              super.onActivityResult(requestCode, resultCode, data);
         }
	}

}
