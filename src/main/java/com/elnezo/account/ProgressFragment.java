/*
 * Shows a loading screen by inflating a layout found by name at runtime, and does nothing else.
 */
package com.elnezo.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elnezo.util.Utils;

/**
 * 登录框内的加载页
 */
public class ProgressFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(Utils.getLayout(getActivity().getApplicationContext(), "fragment_auto_login"), container, false);
	}
}
