/*
 * Portrait screen for changing the account password. Three text watchers each keep a non-empty
 * flag for their field and show that field's clear icon only while it holds text. After every
 * edit, changeButtonStatus enables the submit button only when all three flags are set. Submit
 * checks that the two new entries match and have 6 to 16 characters, then hands the old and new
 * passwords to ChangePasswordController. The screen closes only on a successful reply and stays
 * open on failure.
 */
package com.elnezo.account.floating;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnezo.account.BaseController;
import com.elnezo.account.floating.http.ChangePasswordController;
import com.elnezo.util.Utils;

public class ChangePasswordPortraitActivity extends Activity {

    private View view;

    private ImageView iv_back;
    private ImageView iv_clean_old;
    private ImageView iv_clean_password;
    private ImageView iv_clean_new;

    /**
     * Declared as TextView but holds the EditText found in initView; only getText, setText and
     * addTextChangedListener are used on it.
     */
    private TextView oldPasswordEditText;

    private EditText newPasswordEditText;

    private EditText newPasswordAgainEditText;

    private TextView commitButton;

    private TextWatcher oldPasswordWatcher;

    private TextWatcher newPasswordWatcher;

    private TextWatcher newPasswordAgainWatcher;

    /**
     * Each flag mirrors whether its field is non-empty, and changeButtonStatus reads all three
     * together.
     */
    private boolean hasOldPassword = false;
    private boolean hasNewPassword = false;
    private boolean hasNewPasswordAgain = false;

    private View.OnClickListener mClickListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Utils.getLayout(this, "fragment_changepassword"));
        // In this portrait variant the container gets a white background and 30 px of left and
        // right padding.
        findViewById(Utils.getId(this, "ll_set_back")).setBackgroundResource(Utils.getColor(this, "color_white"));
        findViewById(Utils.getId(this, "ll_set_back")).setPadding(30,0,30,0);
        initView();
    }

    private void initView() {

        iv_back = (ImageView)findViewById(Utils.getId(this, "iv_back"));
        iv_clean_old = (ImageView)findViewById(Utils.getId(this, "iv_clean_old"));
        iv_clean_password = (ImageView)findViewById(Utils.getId(this, "iv_clean_password"));
        iv_clean_new = (ImageView)findViewById(Utils.getId(this, "iv_clean_new"));

        oldPasswordEditText = (EditText)findViewById(Utils.getId(this, "tv_old_password"));
        newPasswordEditText = (EditText)findViewById(Utils.getId(this, "tv_password"));
        newPasswordAgainEditText = (EditText)findViewById(Utils.getId(this, "tv_password_again"));

        commitButton = (TextView)findViewById(Utils.getId(this, "tv_submit_password"));

        oldPasswordWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // TextUtils.isEmpty treats null and "" alike. The icon uses INVISIBLE rather than
                // GONE, so the row keeps its width when the icon hides.
                hasOldPassword = !TextUtils.isEmpty(s);
                if (s != null && s.length() > 0) {
                    iv_clean_old.setVisibility(View.VISIBLE);
                }
                else {
                    iv_clean_old.setVisibility(View.INVISIBLE);
                }
                // The button state is re-evaluated after every edit to any of the three fields.
                changeButtonStatus();
            }
        };

        newPasswordWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                hasNewPassword = !TextUtils.isEmpty(s);
                if (s != null && s.length() > 0) {
                    iv_clean_password.setVisibility(View.VISIBLE);
                } else {
                    iv_clean_password.setVisibility(View.INVISIBLE);
                }
                changeButtonStatus();
            }
        };

        newPasswordAgainWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                hasNewPasswordAgain = !TextUtils.isEmpty(s);
                if (s != null && s.length() > 0) {
                    iv_clean_new.setVisibility(View.VISIBLE);
                } else {
                    iv_clean_new.setVisibility(View.INVISIBLE);
                }
                changeButtonStatus();
            }
        };

        mClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String oldPassword = oldPasswordEditText.getText().toString();
                String newPassword = newPasswordEditText.getText().toString();
                String newPasswordAgain = newPasswordAgainEditText.getText().toString();

                // Mismatch is checked before length, so "abcdef" against "abcdeg" gives the
                // mismatch toast. Length counts chars: "abc12" (5) is too short, 6 through 16 pass
                // and 17 is too long. The old password is only required to be non-empty, through
                // the button state.
                if (!newPassword.equals(newPasswordAgain)) {
                    Toast.makeText(ChangePasswordPortraitActivity.this, "两次新密码不一致", Toast.LENGTH_LONG).show();
                } else if (newPassword.length() < 6) {
                    Toast.makeText(ChangePasswordPortraitActivity.this, "您输入的密码位数过短", Toast.LENGTH_LONG).show();
                } else if (newPassword.length() > 16) {
                    Toast.makeText(ChangePasswordPortraitActivity.this, "您输入的密码位数过长", Toast.LENGTH_LONG).show();
                } else {
                    changePassword(oldPassword, newPassword);
                }
            }
        };
        // Listeners are attached only after every view is looked up, because each watcher touches
        // a clear icon and the submit button.
        oldPasswordEditText.addTextChangedListener(oldPasswordWatcher);
        newPasswordEditText.addTextChangedListener(newPasswordWatcher);
        newPasswordAgainEditText.addTextChangedListener(newPasswordAgainWatcher);
        commitButton.setOnClickListener(mClickListener);

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangePasswordPortraitActivity.this.finish();
            }
        });
        iv_clean_old.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting "" fires the watcher, which clears the flag, hides this icon and
                // disables the submit button; the same holds for the other two clear icons.
                oldPasswordEditText.setText("");
            }
        });
        iv_clean_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newPasswordEditText.setText("");
            }
        });
        iv_clean_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newPasswordAgainEditText.setText("");
            }
        });
    }

    /**
     * A new controller is made for each submit. The server's msg is shown either way, and only
     * success closes the screen.
     */
    private void changePassword(String oldPassword, String newPassword) {

        ChangePasswordController controller = new ChangePasswordController();
        controller.changePassword(this, oldPassword, newPassword, new BaseController.SigninCallBack() {

            @Override
            public void callback(boolean success, String msg) {
                if (success) {
                    Toast.makeText(ChangePasswordPortraitActivity.this, msg, Toast.LENGTH_LONG).show();
                    ChangePasswordPortraitActivity.this.finish();
                }else{
                    Toast.makeText(ChangePasswordPortraitActivity.this, msg, Toast.LENGTH_LONG).show();

                }
            }
        });
    }
    /**
     * Both drawables are looked up by resource name through Utils.
     */
    private void changeButtonStatus() {
        if (hasOldPassword
                && hasNewPassword && hasNewPasswordAgain) {
            commitButton.setEnabled(true);
            commitButton.setBackgroundResource(Utils.getDrawable(this, "selector_submitbutton"));
        } else {
            // If any one field is empty the button is disabled and shown with the plain corner
            // shape.
            commitButton.setEnabled(false);
            commitButton.setBackgroundResource(Utils.getDrawable(this, "shape_cornerbutton"));
        }
    }
}
