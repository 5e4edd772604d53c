/*
 * Each test builds a plain Activity and, through bridge(), a fresh bridge initialised on that
 * activity's application. It then fires a bridge call whose observer records error codes into a
 * list. Wait.until drains the main looper until that list fills or an alert appears, so results
 * that arrive from background threads are seen. BridgeApi.ordersDown is a static switch, so it is
 * reset in a finally block to keep later tests on normal answers.
 */
package com.veltevio.sdk.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.veltevio.sdk.access.GPSDKGamePayment;
import com.veltevio.sdk.util.DigitUtils;
import com.veltevio.sdk.util.JsonSpCenter;
import com.veltevio.sdk.util.LogTool;
import com.veltevio.sdk.util.SPCenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import server.BridgeApi;
import support.Wait;

/** The bridge SDK's refusals against its stand-in server, and its stores and money format (the joined paths: HostTest). */
@RunWith(RobolectricTestRunner.class)
public class BridgeSdkTest {

    private Activity activity;

    @Before
    public void setUp() {
        // Called before every test; Wait.server starts the server only on the first call.
        Wait.server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Game2345BridgeApi bridge() {
        Game2345BridgeApi bridge = new Game2345BridgeApi();
        bridge.initBridge(activity.getApplication());
        return bridge;
    }

    @Test
    public void serverStopsAnUnservedPartnerAndAnOrderWithoutSignIn() {
        List<Integer> codes = new ArrayList<>();
        Game2345BridgeApi unserved = bridge();
        // 999 is a partner id the server refuses: the refusal arrives as an alert carrying the
        // server's message, the init observer is never called, and the bridge stays uninitialised.
        unserved.gp_pid = 999;
        unserved.initWithInterception(activity, "5117", "key", r -> codes.add(r.mInitErrCode));
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("partner 999 is not served", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(codes.isEmpty());
        assertFalse(unserved.hasInit());

        GPSDKGamePayment payment = new GPSDKGamePayment();
        payment.mItemPrice = 6f;
        payment.mItemCount = 1;
        payment.mCurrentActivity = activity;
        // A second, fresh bridge that never ran init places the order, so there is no sign-in; the
        // test expects code 1000, the same code as an order answered without JSON.
        bridge().buyWithInterception(payment, r -> codes.add(r.mErrCode));
        Wait.until(() -> !codes.isEmpty());
        assertEquals(1000, (int) codes.get(0));
    }

    @Test
    public void anOrderAnsweredWithoutJsonTellsThePayObserver() {
        List<Integer> codes = new ArrayList<>();
        GPSDKGamePayment payment = new GPSDKGamePayment();
        payment.mItemPrice = 6f;
        payment.mItemCount = 1;
        payment.mCurrentActivity = activity;
        BridgeApi.ordersDown = true;
        try {
            bridge().buyWithInterception(payment, r -> codes.add(r.mErrCode));
            Wait.until(() -> !codes.isEmpty());
        } finally {
            BridgeApi.ordersDown = false;
        }
        assertEquals(1000, (int) codes.get(0));
    }

    @Test
    public void theGamesLogSwitchTurnsTheBridgeLogOnAndOff() {
        // With the switch off the first message is dropped, so only the message logged after
        // switching on is recorded under the tag.
        GPApiWrapper.getInstance().setLogOpen(false);
        LogTool.i("BridgeLog", "off");
        GPApiWrapper.getInstance().setLogOpen(true);
        LogTool.i("BridgeLog", "on");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BridgeLog");
        assertEquals(1, logs.size());
        assertEquals("on", logs.get(0).msg);
    }

    @Test
    public void storesAndMoneyFormatKeepTheirRules() {
        assertEquals("6.00", DigitUtils.floatToStringTwoDecimal(6f));
        // 1.005f is stored as about 1.00499999, so rounding that float half up would give 1.00;
        // the expected 1.01 pins the formatter's rounding as it is, and 19.999f carries over to
        // 20.00.
        assertEquals("1.01", DigitUtils.floatToStringTwoDecimal(1.005f));
        assertEquals("20.00", DigitUtils.floatToStringTwoDecimal(19.999f));

        JsonSpCenter store = JsonSpCenter.getInstance();
        assertFalse(store.contains("p_create_time"));
        // An absent key reads as an empty string, not null.
        assertEquals("", store.getString("p_level"));
        store.putLong("p_create_time", 1700000000L);
        store.putString("p_level", "3");
        assertTrue(store.contains("p_create_time"));
        assertEquals(1700000000L, store.getLong("p_create_time"));
        assertEquals("3", store.getString("p_level"));
        // SPCenter keeps a separate store: it does not see the p_level written to JsonSpCenter and
        // returns the default -1, and writing p_level there leaves JsonSpCenter's value at 3.
        assertEquals("-1", SPCenter.getString("p_level", "-1"));
        SPCenter.putString("p_level", "4");
        assertEquals("3", store.getString("p_level"));
    }
}
