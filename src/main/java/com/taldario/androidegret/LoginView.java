/*
 * Builds a login picker: a title line above a horizontal row, into which callers add
 * image-and-label buttons through addButton. Each button carries a caller-chosen id of type T. A
 * tap passes that id to the SDKCallback given at construction, with 0 as the first argument.
 * Without a callback, taps are ignored.
 */
package com.taldario.androidegret;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LoginView<T> extends FrameLayout {

    RelativeLayout relativeLayout;
    LinearLayout linearLayout;
    /**
     * Null when built with the single-argument constructor; the click handler checks for it.
     */
    SDKCallback sdkCallback = null;

    public LoginView(Context context){
        super(context);
        init(context);
    }

    public LoginView(Context context, SDKCallback<String> sdkCallback){
        super(context);
        this.sdkCallback = sdkCallback;
        init(context);
    }

    private void init(Context context){

        // Set before the dip2px conversions below, which go through the same helper.
        DisplayUtil.setContext(context);

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metric);
        relativeLayout = new RelativeLayout(context);
        // The outer box is 120 dp tall, enough for the title plus a 90 dp button row offset 28 dp
        // from the top.
        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DisplayUtil.dip2px(120));
        relParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        relParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        relativeLayout.setLayoutParams(relParams);
        addView(relativeLayout);

        TextView title = new TextView(context);
        title.setTextColor(Color.DKGRAY);
        title.setTextSize(14);
        title.setText(context.getString(R.string.pleaseLogin));
        RelativeLayout.LayoutParams linParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        linParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        linParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        linParams.topMargin = DisplayUtil.dip2px(8);
        title.setLayoutParams(linParams);
        relativeLayout.addView(title);

        // The row starts 28 dp from the top so it clears the title (8 dp margin), and its gravity
        // centers the buttons.
        relParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(90));
        relParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        relParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        relParams.topMargin = DisplayUtil.dip2px(28);
        linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(relParams);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        relativeLayout.addView(linearLayout);
    }

    /**
     * Appends to the row, so the order of calls sets the left-to-right order of the buttons.
     */
    public void addButton(int imgId, int nameId, final T id){
        View button = createButton(imgId, nameId, id);
        linearLayout.addView(button);
    }

    private View createButton(int imgId, int nameId, final T id){
        // Each button is a fixed 80×80 dp cell with weight 0, so buttons keep their size instead
        // of stretching to share the row.
        int viewWidth = DisplayUtil.dip2px(80);
        int viewHeight = DisplayUtil.dip2px(80);
        LinearLayout.LayoutParams linParams= new LinearLayout.LayoutParams( viewWidth,  viewHeight, 0f);
        linParams.weight = 0f;
        // This local container is the button itself and is separate from the outer relativeLayout
        // field it shadows.
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        relativeLayout.setLayoutParams(linParams);
        final View view = new View(getContext());
        view.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(viewWidth, viewHeight);
        relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        relativeParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        view.setLayoutParams(relativeParams);

        // The final parameter id is captured here, so each button reports its own id when tapped.
        relativeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sdkCallback != null){
                    sdkCallback.callback(0, id);
                }
            }
        });

        // Tints the white backdrop light grey on press and back to white on release. Returning
        // false leaves the event unconsumed, so the click listener still fires.
        relativeLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    view.setBackgroundColor(Color.parseColor("#f0f0f0"));
                }
                else if(event.getAction() == MotionEvent.ACTION_UP){
                    view.setBackgroundColor(Color.WHITE);
                }
                return false;
            }
        });

        String name = getContext().getString(nameId);
        TextView textView = new TextView(getContext());
        textView.setTextSize(12);
        textView.setText(name);

        ImageButton imageButton = new ImageButton(getContext());
        imageButton.setImageResource(imgId);
        imageButton.setBackgroundColor(Color.TRANSPARENT);
        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The icon is 55 dp square, 6 dp below the cell top, while the label sits 8 dp above the
        // cell bottom; both fit inside the 80 dp cell.
        int imgSize = DisplayUtil.dip2px(55);
        relativeParams= new RelativeLayout.LayoutParams( imgSize,  imgSize);
        relativeParams.topMargin = DisplayUtil.dip2px(6);
        relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        relativeParams.addRule(RelativeLayout.ALIGN_TOP, RelativeLayout.TRUE);
        imageButton.setLayoutParams(relativeParams);

        relativeParams= new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT,  RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        relativeParams.bottomMargin = DisplayUtil.dip2px(8);
        textView.setLayoutParams(relativeParams);

        textView.setTextColor(Color.DKGRAY);


        // The backdrop is added first so it draws behind the label and the icon.
        relativeLayout.addView(view);
        relativeLayout.addView(textView);
        relativeLayout.addView(imageButton);

        // The children are made non-clickable so touches fall through to the container's click and
        // touch listeners.
        view.setClickable(false);
        textView.setClickable(false);
        imageButton.setClickable(false);

        return relativeLayout;
    }
}
