/*
 * Declares an abstract Fragment base with no members of its own, and the interface a host
 * implements to be told which page is active.
 */
package com.elnezo.account.floating.fragment;

import android.support.v4.app.Fragment;

/**
 * 悬浮窗个人中心的页面，宿主Activity按当前页面处理返回键
 */
public abstract class BackHandledFragment extends Fragment {

	/** 宿主Activity实现，记录当前显示的页面 */
	public interface BackHandledInterface {
		public void setSelectedFragment(BackHandledFragment backHandledFragment);
	}
}
