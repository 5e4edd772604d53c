/*
 * Shows password recovery as a web page inside a fragment. onCreateView returns a WebView with
 * JavaScript enabled that loads the account site's recovery page and refuses pages with
 * certificate errors. The page can call closeView through the bridge object registered under
 * "findPasd". That call posts a CloseEvent on the default EventBus, for a listener to close the
 * flow. A helper also resolves native form fields by resource name.
 */
package com.elnezo.account;

import android.app.Activity;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.elnezo.account.model.event.CloseEvent;
import com.elnezo.util.Utils;

import de.greenrobot.event.EventBus;

/**
 * 进入忘记密码
 *
 */
public class ForgotPwdFragment extends BaseFragment implements
		View.OnClickListener {

	private EditText et_tel, et_security_code;
	
	private TextView tv_get_security_code,tv_show_tel_security_code,tv_show_code,tv_not_binder;

	private TextView tv_submit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        // The fragment's view is this WebView built in code rather than an inflated layout, so
        // getView() returns it.
        WebView web = new WebView(getActivity());
        web.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();	// 证书无效时不继续加载
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        web.setWebChromeClient(new WebChromeClient());

		WebSettings webSettings = web.getSettings();
		// JavaScript must be on for the page to reach the findPasd bridge; script-opened windows
		// are also allowed.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        web.loadUrl("https://login.account.example/find?type=password");
        // Only methods marked @JavascriptInterface, here closeView, are callable from the page on
        // current Android versions.
        web.addJavascriptInterface(new JSObjectLocal(),"findPasd");//供页面调用关闭窗口
        return web;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private class JSObjectLocal{
		@JavascriptInterface
		public void closeView() {
			// Runs on the WebView's JavaScript bridge thread rather than the main thread, and only
			// posts an event, touching no views.
			EventBus.getDefault().post(new CloseEvent());
		}

	}
	
	/**
	 * Looks up each form view by resource name within getView() and makes this fragment the click
	 * listener for the code, submit and not-bound views. The not-bound label is rendered from an
	 * HTML string resource through Html.fromHtml.
	 */
	private void initView(){
		et_tel = (EditText)getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "et_tel"));
		et_security_code = (EditText)getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "et_security_code"));
		tv_get_security_code = (TextView)getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_get_security_code"));
		tv_submit = (TextView)getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_submit"));
		tv_get_security_code.setOnClickListener(this);
		tv_submit.setOnClickListener(this);
		
		tv_not_binder = (TextView)getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_not_binder"));
		tv_not_binder.setOnClickListener(this);
		
		tv_show_tel_security_code = (TextView)getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_show_tel_security_code"));
		tv_show_code = (TextView)getView().findViewById(Utils.getId(getActivity().getApplicationContext(), "tv_show_code"));
		
		tv_not_binder.setText(Html.fromHtml(getString(Utils.getString(getActivity().getApplicationContext(),"not_binder_tel_forgot_pwd"))));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onClick(View v) {
	}
}
