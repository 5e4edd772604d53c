/*
 * Plain holder of the settings CommonDialog reads.
 */
package com.veltevio.sdk.view;

import android.view.View;

public class CommonDialogData {
    // 只有一个按钮时对话框不能取消, 只能点按钮离开
    public boolean isSingleBtn;
    public String positiveBtnString;
    public String content;
    /**
     * May be null; the button then only closes the dialog.
     */
    public View.OnClickListener positiveBtnListener;
}
