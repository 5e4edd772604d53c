/*
 * Hosts the native login screens as fragments inside one activity. onCreate inflates its layout by
 * resource name, wires the close icon, and then picks the first fragment from the launching
 * intent. When "hasLogin" is true it shows the welcome fragment with the "userName" extra;
 * otherwise it shows the main login and register fragment. Fragments are created and shown through
 * the SDKFragmentManager singleton. The back key is swallowed, so the close icon or code that
 * calls finish are the only ways out, and hideCloseIcon and showCloseIcon let other code toggle
 * that icon.
 */
package com.lanrato.h5gamessdk.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.lanrato.h5gamessdk.fragment.BaseFragment;
import com.lanrato.h5gamessdk.fragment.SDKFragmentManager;
import com.lanrato.h5gamessdk.utils.util.LogHelper;
import com.lanrato.h5gamessdk.utils.util.ResourceMan;

public class SDKLoginActivity extends FragmentActivity implements View.OnClickListener {
    public static final String TAG = "SDKLoginActivity";
    private SDKFragmentManager sdkFragmentManager;

    /**
     * Layout names resolved by name when a fragment is created, so matching layouts must exist in
     * the packaged resources.
     */
    public final static String MAIN_FRAGMENT_LAYOUT_NAME = "sq_h5_sdk_main_fragment_layout";
    public final static String NORMAL_FRAGMENT_LAYOUT_NAME = "sq_h5_sdk_normal_fragment_layout";
    public final static String PHONE_FRAGMENT_LAYOUT_NAME = "sq_h5_sdk_phone_fragment_layout";
    public final static String WELCOME_FRAGMENT_LAYOUT_NAME = "sq_h5_sdk_welcome_fragment_layout";

    private ImageView iv_close_icon;
    // 记录当前页面正在展示的Fragment
    private BaseFragment mMainFragment;
    private BaseFragment mWelcomeFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogHelper.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Layouts and ids are looked up by name through ResourceMan rather than through generated
        // R constants.
        setContentView(ResourceMan.getLayoutId(this, "sq_h5_sdk_main_activity_layout"));

        initView();

        showFragment();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // The lookup result is used without a null check, so the layout must contain a view named
        // iv_close_icon.
        iv_close_icon = (ImageView) findViewById(ResourceMan.getResourceId(this, "iv_close_icon"));
        // 事件监听调用类
        iv_close_icon.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (v.equals(iv_close_icon)) {

            finish();
        }
    }

    /**
     * 页面跳转-首个fragmen
     *
     */
    private void showFragment() {
        // A missing extra counts as not logged in, which leads to the main fragment.
        boolean hasLogin = getIntent().getBooleanExtra("hasLogin", false);
        if (hasLogin) {
            String userName = getIntent().getStringExtra("userName");
            toWelcomeFragment(userName);
        } else {
            toMainFragment();
        }
    }

    /**
     * 显示登录注册选择页面
     *
     */
    private void toMainFragment() {
        if (sdkFragmentManager == null) {
            sdkFragmentManager = SDKFragmentManager.getInstance();
        }
        // The manager is fetched lazily, the same way in both fragment paths.
        mMainFragment = sdkFragmentManager.createFragment(this, 1, MAIN_FRAGMENT_LAYOUT_NAME);
        sdkFragmentManager.showFragment(this, mMainFragment);
    }

    /**
     * 自行处理ContentView跳转至WelcomeFragment页面
     *
     * @param userName
     */
    private void toWelcomeFragment(String userName) {
        if (sdkFragmentManager == null) {
            sdkFragmentManager = SDKFragmentManager.getInstance();
        }
        // The user name is placed in the fragment's arguments before showFragment runs, which
        // relies on createFragment giving the fragment a non-null arguments Bundle.
        mWelcomeFragment = sdkFragmentManager.createFragment(this, 3, WELCOME_FRAGMENT_LAYOUT_NAME);
        // 设置传过来的用户名
        mWelcomeFragment.getArguments().putString("userName", userName);
        sdkFragmentManager.showFragment(this, mWelcomeFragment);
    }

    /**
     * Left empty on purpose, so the back key does nothing on every login screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 关闭按钮不显示。
     */
    public void hideCloseIcon() {
        // The visibility check avoids a redundant change when the icon is already hidden;
        // showCloseIcon mirrors it.
        if(iv_close_icon != null && iv_close_icon.getVisibility() == View.VISIBLE) {
            iv_close_icon.setVisibility(View.GONE);
        }
    }

    /**
     * 显示关闭按钮
     */
    public void showCloseIcon() {
        if(iv_close_icon != null && iv_close_icon.getVisibility() != View.VISIBLE) {
            iv_close_icon.setVisibility(View.VISIBLE);
        }
    }
}
