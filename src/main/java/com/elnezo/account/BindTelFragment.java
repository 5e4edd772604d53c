/*
 * Builds the bind-phone prompt. Layouts and views are found by resource name through Utils rather
 * than R, and the link and tips are set up while the view is created. Nothing is read from the
 * arguments bundle, and the lifecycle overrides only call the superclass.
 */
package com.elnezo.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnezo.account.floating.FloatingActivity;
import com.elnezo.account.model.Account;
import com.elnezo.account.model.event.CloseEvent;
import com.elnezo.util.Utils;

import de.greenrobot.event.EventBus;

/**
 * Prompt to bind a phone. QQ users get an HTML-formatted tip plus the second tip; others get a
 * plain tip and the second one is hidden.
 */
public class BindTelFragment extends BaseFragment { 

	private TextView tv_goto_bind;
	private TextView tvTip1;
	private TextView tvTip2;
	
	/**
	 * Attaches an empty bundle, so getArguments is non-null in onCreate, but no values are passed
	 * in.
	 */
	public static BindTelFragment newInstance() {
		BindTelFragment fragment = new BindTelFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			// The layout id comes from a lookup by name at runtime. A missing name gives 0, and
			// inflating 0 throws Resources.NotFoundException.
			View  rootView = inflater.inflate(Utils.getLayout(getActivity().getApplicationContext(), "fragment_qqlogin_bindphone"), container, false);
			initView(rootView);
		return rootView;
	}
	
	private void initView(View rootView){
		// Each id is resolved by name. A wrong name gives id 0 and a null view, which then fails
		// at the setOnClickListener or setText calls below.
		tv_goto_bind = (TextView)rootView.findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_goto_bind"));
		tvTip1 = (TextView)rootView.findViewById(Utils.getId(getActivity().getApplicationContext(), "bindphone_tip1"));
		tvTip2 = (TextView)rootView.findViewById(Utils.getId(getActivity().getApplicationContext(), "bindphone_tip2"));
		tv_goto_bind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current window is closed through CloseEvent before FloatingActivity is
				// opened with type "bindPhone".
				EventBus.getDefault().post(new CloseEvent());
				//绑定手机  开启 floatingactivity
				Intent intent = new Intent(getActivity(),FloatingActivity.class);
				intent.putExtra("type","bindPhone");
				startActivity(intent);
			}
		});
		if(Account.getExistedInstance().isQQUser(getActivity().getApplicationContext())){
			// getString turns the name into an id and fetches the text, and Html.fromHtml renders
			// the markup the string contains.
			tvTip1.setText(Html.fromHtml(getString(Utils.getString(getActivity().getApplicationContext(),"qqlogin_bindphone_tip"))));
			tvTip2.setVisibility(View.VISIBLE);
		}else{
			// This passes the resource id itself, so TextView.setText(int) loads the string; no
			// HTML is parsed on this branch.
			tvTip1.setText(Utils.getString(getActivity().getApplicationContext(),"please_goto_bind_tel"));
			tvTip2.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
