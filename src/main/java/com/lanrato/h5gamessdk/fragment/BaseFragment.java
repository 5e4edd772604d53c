/*
 * Inflates a layout picked by name from the fragment's arguments and, when that layout has a
 * tv_user_name view, shows the userName argument in it. The arguments must be set before the view
 * is created, since both lookups read them.
 */
package com.lanrato.h5gamessdk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrato.h5gamessdk.utils.util.ResourceMan;

/**
 * 登录界面的fragment：显示参数layoutName的布局，布局里有tv_user_name时显示参数userName
 */
public class BaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // Without arguments getArguments returns null and this line throws.
        View view = inflater.inflate(ResourceMan.getLayoutId(context, getArguments().getString("layoutName")), container, false);
        TextView userName = (TextView) view.findViewById(ResourceMan.getResourceId(context, "tv_user_name"));
        // A layout without that view makes findViewById return null, so the name is shown only
        // where the layout provides one.
        if (userName != null) {
            userName.setText(getArguments().getString("userName"));
        }
        return view;
    }
}
