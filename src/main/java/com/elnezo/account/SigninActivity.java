/*
 * Hosts a sign-in dialog fragment and closes itself when close events arrive on the event bus.
 * onCreate passes the launching intent's extras to a MainDialogFragment, or a default bundle
 * holding only a game id if there are none. It saves that game id in preferences, shows the dialog
 * and registers for events, and onDestroy unregisters. Every finish first wakes one thread waiting
 * on UserClient.sLock, so a caller blocked on that lock resumes once the screen closes.
 */
package com.elnezo.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.elnezo.account.floating.utils.PreferenceManager;
import com.elnezo.account.model.event.CloseEvent;
import com.elnezo.account.model.event.MainDialogCloseEvent;
import com.elnezo.util.Utils;
import com.drareria.user.UserClient;

import de.greenrobot.event.EventBus;

public class SigninActivity extends FragmentActivity {

    private MainDialogFragment fragment;

    /**
     * Bound to the main looper, so a message sent from any thread shows its obj as a long toast on
     * the UI thread; obj must be a String or the cast fails.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
        }
    };

    private Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("janan", "oncreate");
        setContentView(Utils.getLayout(getApplicationContext(), "activity_main_landscape"));
        Intent intent = getIntent();
        fragment = new MainDialogFragment();

        bundle = intent.getExtras();
        if (bundle == null){
            bundle = new Bundle();
            bundle.putString("gameid", "game2345");
            fragment.setArguments(bundle);
            gameID = "game2345";
        } else {

            // The fragment receives a clone, so its arguments are a separate Bundle from the one
            // this activity keeps.
            fragment.setArguments((Bundle)bundle.clone());
            gameID = bundle.getString("gameid");
        }
        new PreferenceManager(this).setGameId(gameID);

        fragment.show(getSupportFragmentManager(), "dialog");
        EventBus.getDefault().register(this);
    }

    private String gameID;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("fuc","signInonDestroy");
        EventBus.getDefault().unregister(this);
    }

    /**
     * Static, so it outlives this activity instance; it is set only by the first CloseEvent and is
     * not reset anywhere in this class.
     */
    static long lastTime = 0;

    public void onEventMainThread(CloseEvent event) {
        Log.i("janan", "" + lastTime);
        if (lastTime <= 0) {
            lastTime = System.currentTimeMillis();
        } else {
            Log.i("janan", "" + (System.currentTimeMillis() - lastTime));
            // Example: a first event at 5000 ms sets lastTime and finishes. Later events are timed
            // from 5000, so one at 5600 is ignored (600 < 1000) and one at 6200 finishes.
            if (System.currentTimeMillis() - lastTime < 1000) {
                return;
            }
        }
        SigninActivity.this.finish();
    }

    private boolean isBindShow = false;
    public void onEventMainThread(MainDialogCloseEvent event) {

        if (!isBindShow) {
            SigninActivity.this.finish();
        }
    }

    @Override
    public void finish() {
        // The waiting caller is notified before the activity's own finish runs.
        notifyCaller();
        super.finish();
    }

    private void notifyCaller() {
        synchronized (UserClient.sLock) {
            // notify may only be called while holding the lock's monitor, which is why the
            // synchronized block is needed; any exception is dropped so finishing still proceeds.
            try {
                UserClient.sLock.notify();
            } catch (Exception e) {
            }
        }
    }
}
