/*
 * Runs an automatic sign-in and reports the outcome as an AutoSigninEvent on the default EventBus.
 * onActivityCreated first posts a ProgressDialogEvent, then signs in through SignInController. It
 * uses the stored cookie, or the token and passid from the arguments when they set isCookieLogin
 * to false. Both callbacks mark sign-in finished and record the result before calling
 * autoSigninOver.
 */
package com.elnezo.account;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnezo.account.model.event.AutoSigninEvent;
import com.elnezo.account.model.event.ProgressDialogEvent;
import com.elnezo.util.Utils;

import de.greenrobot.event.EventBus;

public class AutoLoginFragment extends BaseFragment {

	private TextView tv_account_name;
	private LinearLayout tv_switch_account;
	private boolean isMinTimeGone = false;
	private boolean isSigninOver = false;
	private boolean isSigninSuccess = false;
	private int minTime = 3 * 1000;
	private SignInController controller;
	
    /**
     * On any message, marks the minimum time as elapsed and calls autoSigninOver, which still
     * posts only once sign-in has finished.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
			isMinTimeGone = true;
			autoSigninOver();
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		ProgressDialogEvent initEvent = new ProgressDialogEvent();
		EventBus.getDefault().post(initEvent);
		
		controller = new SignInController(getActivity().getApplicationContext());
		boolean isCookieLogin = true;
		Bundle bundle = getArguments();
		if(bundle != null){//有参数时按参数决定登录方式 否则走cookie自动登录
			isCookieLogin = getArguments().getBoolean("isCookieLogin",true);
		}
		if(isCookieLogin){
			controller.signInAuto(new BaseController.SigninCallBack() {
				@Override
				public void callback(boolean success, String msg) {
					isSigninOver = true;
		    		isSigninSuccess = success;
		    		autoSigninOver();
				}
			});
		}else{//自动登录不走cookie 走token
			// The bundle is non-null here, because isCookieLogin can only become false when
			// arguments exist.
			String token = bundle.getString("token");
			String passid = bundle.getString("passid");
			controller.signInAutoWithToken(token,passid,new BaseController.SigninCallBack() {
				@Override
				public void callback(boolean success, String msg) {
					isSigninOver = true;
					isSigninSuccess = success;
					autoSigninOver();
				}
			});
		}
	}
	
	/**
	 * Posts the event only after a callback has set isSigninOver, carrying the recorded success
	 * flag.
	 */
	private void autoSigninOver(){
		if(isSigninOver){
			AutoSigninEvent autoEvent = new AutoSigninEvent();
			autoEvent.success = isSigninSuccess;
			EventBus.getDefault().post(autoEvent);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(Utils.getLayout(getActivity().getApplicationContext(), "fragment_auto_login"), container, false);
	}
}
