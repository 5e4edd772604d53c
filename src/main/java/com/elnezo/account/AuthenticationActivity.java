/*
 * Collects a real name and an ID number, checks them locally, and submits them for real-name
 * verification. onCreate inflates the layout by resource name, binds the views and creates the
 * PreferenceManager whose game id goes into each request. A submit click runs validate, then
 * builds and encodes a JSON body and hands it to a lazily created AuthenticationController. Its
 * callback either records the verified state and closes the screen, or shows the server message
 * and re-enables submit.
 */
package com.elnezo.account;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnezo.account.floating.http.AuthenticationController;
import com.elnezo.account.floating.utils.PreferenceManager;
import com.elnezo.account.model.Account;
import com.elnezo.http.DataUtils;
import com.elnezo.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * 关闭button
	 */
	private ImageView ivClose;
	
	/**
	 * 提交btn
	 */
	private TextView btnCommit;
	
	/**
	 * 真实姓名 和 身份证号 编辑框
	 */
	private EditText etUsername,etCardId;
	
	/**
	 * 错误信息
	 */
	private TextView tvError;
	
	/**
	 * 实名认证控制器
	 */
	private AuthenticationController controller;

	private PreferenceManager preferenceManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Utils.getLayout(getApplicationContext(),"dialog_authentication"));
		initView();
		preferenceManager = new PreferenceManager(getApplicationContext());
	}
	
	private void initView(){
		ivClose = (ImageView)findViewById(Utils.getId(getApplicationContext(),"ib_closebutton"));
		etUsername = (EditText)findViewById(Utils.getId(getApplicationContext(),"et_realname"));
		etCardId = (EditText)findViewById(Utils.getId(getApplicationContext(),"et_identitycard"));
		btnCommit = (TextView)findViewById(Utils.getId(getApplicationContext(),"tv_submit"));
		tvError = (TextView)findViewById(Utils.getId(getApplicationContext(),"tv_errormsg"));
		ivClose.setOnClickListener(this);
		btnCommit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == ivClose.getId()){
			this.finish();
		}else if(id == btnCommit.getId()){
			submitCardid();
		}
	}
	
	private void submitCardid(){
		String realname = etUsername.getText().toString();
		String cardid = etCardId.getText().toString();
		// Nothing is sent unless both inputs pass validate, which has already shown its own error.
		if(validate(realname, cardid)){
			// Stays null if building the JSON throws; the empty check below then skips the request
			// and the button stays enabled.
			String datas = null;
			try {
				JSONObject userObject = new JSONObject();
				// The body nests uid, realName and idNo under "request" beside an "sdkInfo" block,
				// and the whole string goes through DataUtils.strCode before sending.
				userObject.put("uid",Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID, getApplicationContext()));
				userObject.put("realName",realname);
				userObject.put("idNo",cardid);

				JSONObject rootObject = new JSONObject();
				rootObject.put("request",userObject);
				rootObject.put("sdkInfo",DataUtils.getSDKInfo(preferenceManager.getGameId(),getApplicationContext()));

				datas = DataUtils.strCode(rootObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(!TextUtils.isEmpty(datas)){
				if(controller == null){
					controller = new AuthenticationController();
				}
				controller.authentication(getApplicationContext(),datas, new AuthenticationController.AuthenCallback() {
					@Override
					public void authenCallback(boolean success, String msg) {
						// The flag "1" is stored under INFOKEY_ISREALNAME before finishing, so
						// later reads see the account as verified.
						if(success) {
							//保存实名制认证状态
							Account.getExistedInstance().setUserInfo(Account.INFOKEY_ISREALNAME, "1", getApplicationContext());
							finish();
						}else{
							if(tvError!=null){
								tvError.setText(msg);
								tvError.setVisibility(View.VISIBLE);
								btnCommit.setEnabled(true);
							}
						}
					}
				});
				// Disabled right after dispatch to block repeat submits; only the failure branch
				// turns it back on.
				btnCommit.setEnabled(false);
			}
		}
	}
	
	/**
	 * Checks run in order and the first failure wins: a name "A" gives the name-format message
	 * without looking at the ID, and an ID of 17 characters fails the length check. Only lengths
	 * are tested, not content.
	 */
	private boolean validate(String realname,String cardid){
		boolean validate = false;
		String msg = "";
		if(TextUtils.isEmpty(realname)){
			msg = "真实姓名不能为空";
		}else if(realname.length() < 2){
			msg = "真实姓名格式错误";
		}else if(TextUtils.isEmpty(cardid)){
			msg = "身份证号码不能为空";
		}else if(cardid.length() != 18){
			msg = "身份证号码格式错误";
		}else{
			validate = true;
		}
		if(!validate){
			tvError.setText(msg);
			tvError.setVisibility(View.VISIBLE);
		}else{
			tvError.setVisibility(View.GONE);
		}
		return validate;
	}
}
