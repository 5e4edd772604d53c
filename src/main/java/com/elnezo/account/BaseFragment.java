/*
 * Mirrors fragment hide and show onto the root view's visibility, GONE when hidden and VISIBLE
 * when shown, whenever a view exists.
 */
package com.elnezo.account;

import android.support.v4.app.Fragment;
import android.view.View;

public class BaseFragment extends Fragment {
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (getView() != null) {
			getView().setVisibility(hidden ? View.GONE : View.VISIBLE);
		}
	}
}
