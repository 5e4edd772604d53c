/*
 * Shows a list of gift packs for the signed-in user and lets the user claim one. onCreateView
 * builds the view, registers on EventBus and calls getGiftData, which sends an encoded request
 * through GiftController. Its callback stores the returned list and posts to handler, which
 * attaches GiftAdapter the first time and refreshes it after that. Tapping a row's button goes
 * through the adapter's click listener to getGift. Its callback updates that item's btnStatus, may
 * open the success or phone-binding dialog, and posts to handler again, while showView switches
 * between the loading, empty and error panels.
 */
package com.elnezo.account.floating.fragment;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnezo.account.floating.FloatingActivity;
import com.elnezo.account.floating.http.GiftController;
import com.elnezo.account.floating.http.GiftInfo;
import com.elnezo.account.floating.utils.PreferenceManager;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.event.CloseEvent;
import com.elnezo.http.DataUtils;
import com.elnezo.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the gift list in giftInfos, which the network callbacks write and GiftAdapter reads by row
 * position, so any change to it must be followed by a handler message before the list redraws.
 */
public class GiftFragment extends BackHandledFragment{
	private ListView lv_gift;
	private ImageView iv_nogift;
	private List<GiftInfo> giftInfos;
	private LinearLayout progressbar;
	private GiftAdapter giftAdapter;
	/**
	 * Every message takes the same path, whether its what is 0 after a load or 1 after a claim.
	 * The first message after a view is built creates and attaches GiftAdapter, and later ones
	 * only refresh it; because onDestroyView sets giftAdapter to null, a rebuilt view gets its
	 * adapter attached again here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (giftAdapter == null) {
				giftAdapter = new GiftAdapter();
				lv_gift.setAdapter(giftAdapter);
			} else {
				giftAdapter.notifyDataSetChanged();
			}
		};
	};
	private View divider;
	private LinearLayout ll_no_data;
	private Button no_data_retry;
	private TextView tv_title;
	private Dialog bindingTelDialog;
	private PreferenceManager preferenceManager;
	private Dialog download2345dialog;
	private Dialog giftSuccessDialog;
	private TextView textView;
	private ViewHolder holder;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(Utils.getLayout(getActivity(), "fragment_floating"), container, false);
		// Paired with the unregister in onDestroyView, as each new view registers again; while
		// registered, CloseEvent reaches onEventMainThread.
		EventBus.getDefault().register(this);
		initView(view);
		initListener();
		Configuration configuration = getResources()
				.getConfiguration();
		int ori = configuration.orientation; // 获取屏幕方向
		// The title and divider are hidden only in portrait; in any other orientation they stay as
		// the layout inflates them.
		if (ori == Configuration.ORIENTATION_PORTRAIT) {
			tv_title.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		} 
		// Both must exist before getGiftData, which reads preferenceManager for the game id; the
		// empty list also gives GiftAdapter a valid size before any data arrives.
		giftInfos = new ArrayList<GiftInfo>();
		preferenceManager = new PreferenceManager(getActivity());
	    getGiftData();
		return view;
	}
	private void initListener() {
		// Retry reruns the whole load, so showView swaps the error panel back to the progress
		// panel.
		no_data_retry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getGiftData();
			}
		});
		
	}
	private void initView(View view) {
		lv_gift = (ListView) view.findViewById(Utils.getId(getActivity(),"lv_gift"));
		iv_nogift = (ImageView) view.findViewById(Utils.getId(getActivity(),"iv_nogift"));
		progressbar = (LinearLayout) view.findViewById(Utils.getId(getActivity(),"progressbar"));
		ll_no_data = (LinearLayout) view.findViewById(Utils.getId(getActivity(),"no_data"));
		no_data_retry = (Button) view.findViewById(Utils.getId(getActivity(),"no_data_retry"));
		tv_title = (TextView) view.findViewById(Utils.getId(getActivity(),"tv_title"));
		divider = view.findViewById(Utils.getId(getActivity(),"devide"));
	}

	private void getGiftData() {
		// Only the progress panel is visible while the request is built and sent.
		showView(true,false,false);
		String datas = null;
		JSONObject jsonParamRequest = null;
		try {
			JSONObject object = new JSONObject();
			// The payload is {"request":{"uid":...},"sdkInfo":...}, and the whole JSON text goes
			// through DataUtils.strCode before it is sent.
			object.put("uid", Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID,getActivity()));
			Log.i("uid", Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID,getActivity()));
			jsonParamRequest = new JSONObject();
			jsonParamRequest.put("request", object);
			jsonParamRequest.put("sdkInfo", DataUtils.getSDKInfo(preferenceManager.getGameId(), getActivity().getApplicationContext()));
			Log.i("data", jsonParamRequest.toString());
			datas = DataUtils.strCode(jsonParamRequest.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If building the JSON threw, datas stays null and no request is sent, so the progress
		// panel stays up with no result.
		if (!TextUtils.isEmpty(datas)) {
			GiftController giftController = new GiftController();
			giftController.getGift(getActivity(),datas, new GiftController.GiftCallback() {
				
				@Override
				public void giftResult(boolean isOk, String msg,List<GiftInfo> giftInfos) {
					if (isOk) {
						// A successful reply with a null or empty list shows the empty-state image
						// and leaves the previous list and adapter untouched.
						if (giftInfos == null || giftInfos.isEmpty()) {
							showView(false,true,false);
						}else {
							// The callback parameter shadows the field, so GiftFragment.this is
							// needed to store the new list.
							GiftFragment.this.giftInfos = giftInfos;
							showView(false,false,false);
							handler.sendEmptyMessage(0);
						}
					}else{
						// Any failure shows the retry panel.
						showView(false,false,true);
					}
				}

				@Override
				public void refreshGiftResult(int code, String msg, String giftCode, int giftSend,int giftTotal) {}
			});
		}
	}
	/**
	 * Each flag controls one panel; passing all false hides all three, which leaves the list
	 * visible.
	 */
	private void showView(boolean isProgressbar,boolean isNogift,boolean isNonet) {
		progressbar.setVisibility(isProgressbar?View.VISIBLE:View.GONE);
		iv_nogift.setVisibility(isNogift?View.VISIBLE:View.GONE);
		ll_no_data.setVisibility(isNonet?View.VISIBLE:View.GONE);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}
	/**
	 * Claims the gift at pos with the same request as getGiftData plus that item's giftId. The
	 * callback writes back into giftInfos.get(pos), so pos must still point to the same item when
	 * the reply arrives.
	 */
	private void getGift(final int pos) {
		String datas = null;
		JSONObject jsonParamRequest = null;
		try {
			JSONObject object = new JSONObject();
			object.put("uid", Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID,getActivity()));
			object.put("giftId", giftInfos.get(pos).giftId);
			jsonParamRequest = new JSONObject();
			jsonParamRequest.put("request", object);
			jsonParamRequest.put("sdkInfo", DataUtils.getSDKInfo(preferenceManager.getGameId(), getActivity().getApplicationContext()));
			Log.i("dats", jsonParamRequest.toString());
			datas = DataUtils.strCode(jsonParamRequest.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("json",datas);
		if (!TextUtils.isEmpty(datas)) {
			GiftController giftController = new GiftController();
			giftController.refreshGift(getActivity(),datas, new GiftController.GiftCallback() {
				
				@Override
				public void refreshGiftResult(int code, String msg, String giftCode,int giftSend, int giftTotal) {
					// The reply code sets the button state that GiftAdapter draws: 0 and 4 mark
					// the item as claimed (btnStatus 4), 5 as sold out (btnStatus 2), 9 asks for
					// phone binding, and any other code only shows the server message. For
					// example, code 5 gives the row the sold-out style, and later taps on it do
					// nothing.
					switch (code) {
					case 0:
					case 4:
						giftInfos.get(pos).btnStatus = 4;
						// The code dialog and the first-success flag are set only when the server
						// returned a code; with a null code the row just switches to the claimed
						// style.
						if (giftCode != null) {
							preferenceManager.setFirstSuccessGet(true);
							createSuccessDialog(giftCode);
						}
						break;
					case 5:
						giftInfos.get(pos).btnStatus = 2;
						Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
						break;
					case 9:
						createBindingTelDialog();
						break;
					default:
						Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
						break;
					}
					
					// Message 1 refreshes the list so the changed btnStatus is drawn.
					handler.sendEmptyMessage(1);
				}
				@Override
				public void giftResult(boolean isOk, String msg, List<GiftInfo> giftInfos) {}
			});
		}
	}
	/**
	 * Draws one row per entry in giftInfos, reading its size each time the list asks.
	 */
	class GiftAdapter extends BaseAdapter{

		public int getCount() {
			return giftInfos.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// A row is inflated only when the list offers no view to reuse; a reused view carries
			// its ViewHolder as its tag, so the lookups by id run once per row view.
			if (convertView == null) {
				convertView = View.inflate(getActivity(),
						Utils.getLayout(getActivity(), "item_gift"), null);
				
				holder = new ViewHolder();
				holder.gift_title = (TextView) convertView.findViewById(Utils.getId(getActivity(),"gift_title"));
				holder.gift_content = (TextView) convertView.findViewById(Utils.getId(getActivity(),"gift_content"));
				holder.gift_over_time = (TextView) convertView.findViewById(Utils.getId(getActivity(),"gift_over_time"));
				holder.gift_get = (TextView) convertView.findViewById(Utils.getId(getActivity(),"gift_get"));
				holder.gift_use = (TextView) convertView.findViewById(Utils.getId(getActivity(),"gift_use"));
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.gift_title.setText(giftInfos.get(position).name);
			holder.gift_content.setText("礼包详情:"+giftInfos.get(position).content);
			holder.gift_over_time.setText("过期时间:"+giftInfos.get(position).endDate);
			holder.gift_use.setText("使用方法"+giftInfos.get(position).tip);
			// btnStatus chooses the label and background: 4 for claimed, 2 for sold out, 1 for
			// claimable. Any other value sets nothing here, so a reused row keeps the label and
			// background it had before.
			if (giftInfos.get(position).btnStatus == 4) {
				holder.gift_get.setText("复制礼包码");
				holder.gift_get.setBackgroundResource(Utils.getDrawable(getActivity(),"selector_submitbutton"));
			} else if(giftInfos.get(position).btnStatus == 2) {
				holder.gift_get.setText("抢光了");
				holder.gift_get.setBackgroundResource(Utils.getDrawable(getActivity(),"selector_canclebinding_button"));
			} else if (giftInfos.get(position).btnStatus == 1) {
				holder.gift_get.setText("抢礼包");
				holder.gift_get.setBackgroundResource(Utils.getDrawable(getActivity(),"selector_getgift"));
			}
			// A new listener is set on every bind and captures position, so a reused row always
			// acts on the item it now shows.
			holder.gift_get.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Repeated taps in quick succession are ignored.
					if (Utils.isFastDoubleClick()) {
						return;
					}
					if (giftInfos.get(position).btnStatus == 2) {
						return;
					}else if(giftInfos.get(position).btnStatus == 4){
						// For a claimed item, a stored userGiftCode is shown again at once;
						// without one, the claim request is sent again to fetch a code.
						if (giftInfos.get(position).userGiftCode != null && !TextUtils.isEmpty(giftInfos.get(position).userGiftCode)) {
							createSuccessDialog(giftInfos.get(position).userGiftCode);
						}else{
							getGift(position);
						}
					}else if(giftInfos.get(position).btnStatus == 1){
						// A claimable item normally goes straight to getGift. The download dialog
						// is shown instead only when three things hold: a first claim has
						// succeeded, the prompt preference is still unset, and Utils.notInstalled
						// reports the package missing. Setting the preference afterwards means the
						// prompt appears at most once, and the next tap claims.
						if (preferenceManager.getFirstSuccessGet()) {
							if (!preferenceManager.getGetGiftClick() && Utils.notInstalled(getActivity(),"com.market2345")) {
								 createDownLoad2345Dialog();
								 preferenceManager.setGetGiftClick(true);
							}else{
								getGift(position);
							}
						}else{
							getGift(position);
						}
					}
				}
			});
			return convertView;
		}}
	
	/**
	 * Cancel only dismisses the dialog, while the other button opens the link in a browser and
	 * then dismisses. Each call builds a new dialog in the field, so both listeners dismiss the
	 * most recent one.
	 */
	private void createDownLoad2345Dialog() {
		download2345dialog = new Dialog(getActivity(), Utils.getStyle(getActivity(),"dialog_belongto2345"));

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View v2345dialog = inflater.inflate(Utils.getLayout(getActivity(),"dialog_downloading_2345"), null);
		v2345dialog.findViewById(Utils.getId(getActivity(), "tv_cancle")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				download2345dialog.dismiss();
			}
		});
		v2345dialog.findViewById(Utils.getId(getActivity(), "tv_downloading")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.openUrlWithBrowser("http://downloads.example/market/market_sdk_gift_ad.apk", getActivity());
				download2345dialog.dismiss();
			}
		});
		
		download2345dialog.setContentView(v2345dialog);
		download2345dialog.show();
	}
	
	/**
	 * Used both for a claim reply that carries a code and for a tap on a claimed row that already
	 * has a code. The copy button copies whatever text the dialog is showing at that moment.
	 */
	protected void createSuccessDialog(String giftCode) {
		giftSuccessDialog = new Dialog(getActivity(), Utils.getStyle(getActivity(),"dialog_belongto2345"));

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View vgiftsuccessdialog = inflater.inflate(Utils.getLayout(getActivity(),"dialog_get_gift_success"), null);
		final TextView giftCodeView = (TextView)vgiftsuccessdialog.findViewById(Utils.getId(getActivity(), "gift_code"));
		giftCodeView.setText(giftCode);
		vgiftsuccessdialog.findViewById(Utils.getId(getActivity(), "button")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				giftSuccessDialog.dismiss();
			}
		});
		
		vgiftsuccessdialog.findViewById(Utils.getId(getActivity(), "copy")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.copy(getActivity(), giftCodeView.getText());
				Toast.makeText(getActivity(), "复制成功", Toast.LENGTH_SHORT).show();
			}
		});
		
		giftSuccessDialog.setContentView(vgiftsuccessdialog);
		
		// Both orientations size the window to 280 by 225 dp, which Utils.dip2px converts to
		// pixels.
		Configuration configuration = getActivity().getResources()
				.getConfiguration();
		int ori = configuration.orientation; // 获取屏幕方向
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			giftSuccessDialog.getWindow().setLayout(Utils.dip2px(getActivity(), 280),
					Utils.dip2px(getActivity(), 225));
		} else {
			giftSuccessDialog.getWindow().setLayout(Utils.dip2px(getActivity(), 280),
					Utils.dip2px(getActivity(), 225));
		}
		giftSuccessDialog.show();
	}

	/**
	 * Opened when a claim returns code 9. The binding button calls gotoBindPhone only when the
	 * host activity is a FloatingActivity, and it dismisses the dialog in either case.
	 */
	private void createBindingTelDialog() {
		bindingTelDialog = new Dialog(getActivity(), Utils.getStyle(getActivity(),"dialog_belongto2345"));

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View vbindingtel = inflater.inflate(Utils.getLayout(getActivity(),"dialog_binding_tel"), null);
		vbindingtel.findViewById(Utils.getId(getActivity(), "tv_cancle")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bindingTelDialog.dismiss();
			}
		});
		vbindingtel.findViewById(Utils.getId(getActivity(), "tv_binding")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(getActivity() instanceof FloatingActivity){
				FloatingActivity activity = (FloatingActivity) getActivity();
				activity.gotoBindPhone();
				}
				bindingTelDialog.dismiss();
			}
		});
		
		bindingTelDialog.setContentView(vbindingtel);
		bindingTelDialog.show();
	}
	/**
	 * EventBus calls this on the main thread for each CloseEvent while the fragment is registered;
	 * it closes only the phone-binding dialog and leaves the others open.
	 */
	public void onEventMainThread(CloseEvent closeEvent) {
		if (bindingTelDialog != null && bindingTelDialog.isShowing()) {
			bindingTelDialog.dismiss();
		}
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
		// The adapter belongs to this view's list; a new view gets a new one.
		giftAdapter = null;
	}
	/**
	 * Holds one row's views so getView finds them through the tag instead of by id.
	 */
	public static class ViewHolder{
		public TextView gift_title;
		public TextView gift_content;
		public TextView gift_over_time;
		public TextView gift_rest;
		public TextView gift_get;
		public TextView gift_use;
	}
}
