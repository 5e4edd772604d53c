/*
 * Shows a change-password form with fields for the old password, the new password and the new
 * password repeated. A watcher on each field records whether it holds text, shows or hides that
 * field's clear icon, and re-runs changeButtonStatus, which enables submit only when all three
 * fields are filled. Submitting checks that the two new entries match and are 6 to 16 characters
 * long before ChangePasswordController sends the request. Success leaves through onBackPressed,
 * and failure only shows the message.
 */
package com.elnezo.account.floating.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnezo.account.BaseController;
import com.elnezo.account.floating.http.ChangePasswordController;
import com.elnezo.util.Utils;

public class ChangePasswordFragment extends BackHandledFragment {

    private TextView oldPasswordEditText;
    private EditText newPasswordEditText;
    private EditText newPasswordAgainEditText;
    private TextView commitButton;
    private TextWatcher oldPasswordWatcher;
    private TextWatcher newPasswordWatcher;
    private TextWatcher newPasswordAgainWatcher;

    private View view;
    /**
     * These flags are kept by the three watchers, and changeButtonStatus needs all three to be
     * true.
     */
    private boolean hasOldPassword = false;

    private boolean hasNewPassword = false;

    private boolean hasNewPasswordAgain = false;

    private View.OnClickListener mClickListener;


    private ImageView iv_clean_old;
    private ImageView iv_clean_password;
    private ImageView iv_clean_new;

    private ImageView iv_back;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(Utils.getLayout(getActivity(), "fragment_changepassword"), container, false);
        initView();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Clearing a field fires its watcher, so its flag goes false, its clear icon hides and
        // submit is disabled. This runs on both hide and show.
        oldPasswordEditText.setText("");
        newPasswordEditText.setText("");
        newPasswordAgainEditText.setText("");
    }

    private void initView() {
        iv_back = (ImageView) view.findViewById(Utils.getId(getActivity(), "iv_back"));

        iv_clean_old = (ImageView) view.findViewById(Utils.getId(getActivity(), "iv_clean_old"));
        iv_clean_password = (ImageView) view.findViewById(Utils.getId(getActivity(), "iv_clean_password"));
        iv_clean_new = (ImageView) view.findViewById(Utils.getId(getActivity(), "iv_clean_new"));


        oldPasswordEditText = (EditText) view.findViewById(Utils.getId(getActivity(), "tv_old_password"));
        newPasswordEditText = (EditText) view.findViewById(Utils.getId(getActivity(), "tv_password"));
        newPasswordAgainEditText = (EditText) view.findViewById(Utils.getId(getActivity(), "tv_password_again"));
        commitButton = (TextView) view.findViewById(Utils.getId(getActivity(), "tv_submit_password"));


        // Only afterTextChanged acts. INVISIBLE hides the clear icon but keeps its space in the
        // layout.
        oldPasswordWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                hasOldPassword = !TextUtils.isEmpty(s);
                if( (s != null) && (s.length() > 0) ) {
                    iv_clean_old.setVisibility(View.VISIBLE);
                } else {
                    iv_clean_old.setVisibility(View.INVISIBLE);
                }
                changeButtonStatus();
            }
        };

        newPasswordWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                hasNewPassword = !TextUtils.isEmpty(s);
                if( (s != null) && (s.length() > 0) ) {
                    iv_clean_password.setVisibility(View.VISIBLE);
                } else {
                    iv_clean_password.setVisibility(View.INVISIBLE);
                }
                changeButtonStatus();
            }
        };

        newPasswordAgainWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                hasNewPasswordAgain = !TextUtils.isEmpty(s);
                if( (s != null) && (s.length() > 0) ) {
                    iv_clean_new.setVisibility(View.VISIBLE);
                } else {
                    iv_clean_new.setVisibility(View.INVISIBLE);
                }
                changeButtonStatus();
            }
        };

        // The checks run in order and stop at the first failure: a mismatch first, then length. So
        // "abc" entered twice gives the too-short toast, and a matching 17-character entry gives
        // the too-long toast. Lengths 6 and 16 are accepted. The old password gets no check beyond
        // submit needing it filled.
        mClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String oldPassword = oldPasswordEditText.getText().toString();
                String newPassword = newPasswordEditText.getText().toString();
                String newPasswordAgain = newPasswordAgainEditText.getText().toString();
                if (!newPassword.equals(newPasswordAgain)) {
                    Toast.makeText(getActivity(), "两次新密码不一致", Toast.LENGTH_LONG).show();
                } else if (newPassword.length() < 6) {
                    Toast.makeText(getActivity(), "您输入的密码位数过短", Toast.LENGTH_LONG).show();
                } else if (newPassword.length() > 16) {
                    Toast.makeText(getActivity(), "您输入的密码位数过长", Toast.LENGTH_LONG).show();
                } else {
                    changePassword(oldPassword, newPassword);
                }
            }
        };

        oldPasswordEditText.addTextChangedListener(oldPasswordWatcher);
        newPasswordEditText.addTextChangedListener(newPasswordWatcher);
        newPasswordAgainEditText.addTextChangedListener(newPasswordAgainWatcher);
        commitButton.setOnClickListener(mClickListener);


        // Leaves through the activity's back handling.
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });


        // Clearing a field through its icon also fires that field's watcher, which disables
        // submit.
        iv_clean_old.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                oldPasswordEditText.setText("");
            }
        });

        iv_clean_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newPasswordEditText.setText("");
            }
        });

        iv_clean_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newPasswordAgainEditText.setText("");
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void changePassword(String oldPassword, String newPassword) {
        // A new controller is made for each submission. The callback shows msgStr in both cases
        // and leaves the screen only on success.
        ChangePasswordController controller = new ChangePasswordController();
        controller.changePassword(getActivity(), oldPassword, newPassword, new BaseController.SigninCallBack() {

            @Override
            public void callback(boolean result, String msgStr) {
                if (result) {
                    Toast.makeText(getActivity(), msgStr, Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();
                } else {
                    Toast.makeText(getActivity(), msgStr, Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    /**
     * The enabled state and the background change together: selector_submitbutton when all three
     * fields hold text, shape_cornerbutton otherwise. Until a field first changes, the button
     * keeps whatever state the layout gives it.
     */
    private void changeButtonStatus() {
        if (hasOldPassword && hasNewPassword && hasNewPasswordAgain) {
            commitButton.setEnabled(true);
            commitButton.setBackgroundResource(Utils.getDrawable(getActivity(), "selector_submitbutton"));
        } else {
            commitButton.setEnabled(false);
            commitButton.setBackgroundResource(Utils.getDrawable(getActivity(), "shape_cornerbutton"));
        }
    }
}
