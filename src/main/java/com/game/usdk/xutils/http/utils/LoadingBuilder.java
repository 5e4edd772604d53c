/*
 * Builds a loading dialog entirely in code, with no layout resource.
 */
package com.game.usdk.xutils.http.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingBuilder {

	/**
	 * A small dialog with a spinner and the message.
	 */
	public static Dialog createDialog(Context context, String msg) {
		// The caller must show and dismiss the returned dialog; nothing here calls show.
		Dialog dialog = new Dialog(context);
		// Must come before setContentView, or Android throws when the feature is requested.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout layout = new LinearLayout(context);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		// Padding is given in raw pixels, not dp.
		layout.setPadding(40, 30, 40, 30);
		layout.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText(msg);
		text.setPadding(30, 0, 0, 0);
		layout.addView(text);
		dialog.setContentView(layout);
		return dialog;
	}
}
