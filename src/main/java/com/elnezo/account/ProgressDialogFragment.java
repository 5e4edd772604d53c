/*
 * Shows the auto-login layout in a dialog without a title and sizes its window by orientation,
 * using its own smaller ratios. Each sizing also plays a scale-in animation on the window's decor
 * view. When hidden, it hands sizing back to its parent MainDialogFragment.
 */
package com.elnezo.account;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.elnezo.util.Utils;

public class ProgressDialogFragment extends DialogFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置非标准布局
		setStyle(STYLE_NO_TITLE, Utils.getStyle(getActivity().getApplicationContext(), "dialog"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated against the container without attaching it; the dialog installs the returned
		// view.
		View rootView = inflater.inflate(Utils.getLayout(getActivity().getApplicationContext(), "fragment_auto_login"),
				container, false);
		// Sizing runs on every view creation, so the scale-in animation plays each time.
		initHeightAndWidth();
		return rootView;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// When hidden, the parent restores its own larger size, so the parent must be a
		// MainDialogFragment; when shown again, this dialog resizes itself.
		if (hidden) {
			((MainDialogFragment) getParentFragment()).initHeightAndWidth();
		} else {
			initHeightAndWidth();
		}
		super.onHiddenChanged(hidden);
	}

	/**
	 * 根据横竖屏决定dialog宽高
	 */
	private void initHeightAndWidth() {
		// Example for 1920x1080 landscape: 1.78 ≥ 1.75, so height is 1080/3 = 360 and width
		// 360×1.75 = 630.
		float defaultDialogWidthAndHeightRatio_land = 1.75f,
			    defaultDialogWidthRatio_land=210f/540, defaultDialogHeightRatio_land = 2f/6;
		float defaultDialogWidthAndHeightRatio_port = 1.75f,
			    defaultDialogWidthRatio_port=350f / 600, defaultDialogHeightRatio_port = 2f/9;
		Configuration config = getActivity().getResources().getConfiguration();

		int width = 0;
		int height = 0;
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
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
				width = (int) (dm.widthPixels * defaultDialogWidthRatio_port);
				height = (int) (width / defaultDialogWidthAndHeightRatio_port);	
			}

		}
		// The animation starts before setLayout and plays on the whole decor view.
		ScaleInAnimation(getDialog().getWindow().getDecorView());
		Log.e("jj","fefe");
		getDialog().getWindow().setLayout(width, height);

	}
	/**
	 * 以自身中心放大出现的动画
	 * @param view 执行动画的View
	 */
	public void ScaleInAnimation(View view){
		// Scales from zero to full size on both axes, pivoting on the view's centre; the set gives
		// it an accelerating 500 ms run.
		ScaleAnimation myAnimation_Scale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		myAnimation_Scale.setInterpolator(new AccelerateInterpolator());
		AnimationSet aa=new AnimationSet(true);
		aa.addAnimation(myAnimation_Scale);
		aa.setDuration(500);
		view.startAnimation(aa);
	}

}
