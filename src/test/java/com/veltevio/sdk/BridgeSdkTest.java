package com.veltevio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.veltevio.sdk.access.GPSDKGamePayment;
import com.veltevio.sdk.access.GPSDKPlayerInfo;
import com.veltevio.sdk.access.IGPPayObsv;
import com.veltevio.sdk.access.IGPSDKInitObsv;
import com.veltevio.sdk.access.IGPUserObsv;
import com.veltevio.sdk.bridge.IBridgeApi;
import com.veltevio.sdk.dynamic.delegate.InstrumentationManager;
import com.veltevio.sdk.https.GPServerRequest;
import com.veltevio.sdk.https.base.IProtoRequestListener;
import com.veltevio.sdk.util.DigitUtils;
import com.veltevio.sdk.util.JsonSpCenter;
import com.veltevio.sdk.util.SPCenter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import support.Wait;

/** The bridge SDK against its stand-in server, driven through IBridgeApi with a test-only third-party side. */
@RunWith(RobolectricTestRunner.class)
public class BridgeSdkTest {

    /** Test-only third party: signs in the uid it is given, records what buy and onResume receive. */
    static class TestBridge extends IBridgeApi {
        final String uid;
        GPSDKGamePayment bought;
        String boughtExt;
        Activity resumed;

        TestBridge(String uid, int pid) {
            this.uid = uid;
            gp_pid = pid;
        }

        public void initSdk(Context context, String appid, String appkey, IGPSDKInitObsv obsv) {
            notifyGuopanInitObsv(obsv, 0);
        }

        public void login(Activity activity, IGPUserObsv obsv) {
            put3rdUserInfoInMap_simulateLogin(uid, "name-" + uid, "token-" + uid, obsv);
        }

        public void reLogin(Context context, IGPUserObsv obsv) {
        }

        public void buy(GPSDKGamePayment payParam, IGPPayObsv obsv) {
            boughtExt = payJsonExt;
            bought = payParam;
        }

        @Override
        public void onResume(Activity activity) {
            resumed = activity;
        }

        String zuid() {
            return mGpZUid;
        }

        static void mainActivity(String name) {
            MAIN_ACTIVITY_NAME = name;
        }
    }

    private Activity activity;

    @Before
    public void setUp() {
        Wait.server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private TestBridge bridge(String uid, int pid) {
        TestBridge bridge = new TestBridge(uid, pid);
        bridge.initBridge(activity.getApplication());
        return bridge;
    }

    private int login(TestBridge bridge) {
        int[] code = {-1};
        bridge.login((Context) activity, r -> code[0] = r.mErrCode);
        Wait.until(() -> code[0] != -1);
        return code[0];
    }

    /** One request straight to the server: its answer, or "failure <status>". */
    private static String call(Consumer<IProtoRequestListener> request) {
        AtomicReference<String> answer = new AtomicReference<>();
        request.accept(new IProtoRequestListener() {
            public void onSuccess(int key, Object response) {
                answer.set(response.toString());
            }

            public void onFailure(int key, Object response) {
                answer.set("failure " + key);
            }

            public void onNetException() {
                answer.set("net exception");
            }
        });
        Wait.until(() -> answer.get() != null);
        return answer.get();
    }

    private static JSONObject res(String answer) throws Exception {
        return new JSONObject(answer).getJSONObject("function_res");
    }

    @Test
    public void initAsksTheServerAndStopsAnUnservedPartner() {
        List<Integer> codes = new ArrayList<>();
        TestBridge bridge = bridge("u1", 108);
        bridge.initWithInterception(activity, "app1", "key1", r -> codes.add(r.mInitErrCode));
        Wait.until(() -> !codes.isEmpty());
        assertEquals(0, (int) codes.get(0));
        assertTrue(bridge.hasInit());

        TestBridge unserved = bridge("u1", 999);
        unserved.initWithInterception(activity, "app1", "key1", r -> codes.add(r.mInitErrCode));
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("partner 999 is not served", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, codes.size());
        assertFalse(unserved.hasInit());
    }

    @Test
    public void simulatedLoginIssuesOneZuidPerUser() throws Exception {
        TestBridge bridge = bridge("u1", 108);
        assertEquals(0, login(bridge));
        assertTrue(bridge.isLogin());
        assertEquals("108_u1", bridge.getLoginUin());
        assertEquals("name-u1", bridge.getAccountName());

        JSONObject again = res(call(l -> GPServerRequest.loginSimulationRequest(activity,
                "{\"3rd_pid\":108,\"3rd_uin\":\"u1\",\"3rd_loginkey\":\"k\"}".getBytes(), l))).getJSONObject("3rd_login_res");
        JSONObject other = res(call(l -> GPServerRequest.loginSimulationRequest(activity,
                "{\"3rd_pid\":108,\"3rd_uin\":\"u2\",\"3rd_loginkey\":\"k\"}".getBytes(), l))).getJSONObject("3rd_login_res");
        assertEquals(bridge.zuid(), again.getString("gp_3rd_zuid"));
        assertNotEquals(bridge.getLoginToken(), again.getString("gp_3rd_loginkey"));
        assertNotEquals(bridge.zuid(), other.getString("gp_3rd_zuid"));
    }

    @Test
    public void loginFailsOnARefusalOrAServerError() {
        TestBridge noUser = bridge("", 108);
        assertEquals(1, login(noUser));
        assertFalse(noUser.isLogin());
        assertEquals("failure 500", call(l -> GPServerRequest.loginSimulationRequest(activity, "not json".getBytes(), l)));
    }

    private GPSDKGamePayment payment(float price, int count) {
        GPSDKGamePayment payment = new GPSDKGamePayment();
        payment.mItemPrice = price;
        payment.mItemCount = count;
        payment.mSerialNumber = "cp-" + price;
        payment.mItemId = "gem";
        payment.mCurrentActivity = activity;
        return payment;
    }

    @Test
    public void orderIsNumberedAndHandedToBuy() throws Exception {
        TestBridge bridge = bridge("u1", 108);
        login(bridge);
        bridge.buyWithInterception(payment(6f, 2), null);
        Wait.until(() -> bridge.bought != null);
        JSONObject first = new JSONObject(bridge.boughtExt);
        assertEquals("12.00", first.getString("money"));
        bridge.bought = null;
        bridge.buyWithInterception(payment(0.1f, 3), null);
        Wait.until(() -> bridge.bought != null);
        JSONObject second = new JSONObject(bridge.boughtExt);
        assertEquals(first.getLong("order_no") + 1, second.getLong("order_no"));
        assertEquals("0.30", second.getString("money"));

        List<Integer> codes = new ArrayList<>();
        bridge("u1", 108).buyWithInterception(payment(6f, 1), r -> codes.add(r.mErrCode));
        Wait.until(() -> !codes.isEmpty());
        assertEquals(1000, (int) codes.get(0));

        JSONObject h5 = res(call(l -> GPServerRequest.paySimulationRequest(activity, bridge.zuid(),
                ("{\"game_uin\":\"108_u1\",\"money\":\"1.00\",\"item_count\":1,\"guopan_pay\":true}").getBytes(), l)));
        assertTrue(h5.getJSONObject("partner_order_res").getString("guopan_pay_url").contains("order_no="));
    }

    private int upload(TestBridge bridge, String player, String level) {
        GPSDKPlayerInfo info = new GPSDKPlayerInfo();
        info.mPlayerId = player;
        info.mGameLevel = level;
        info.mPlayerNickName = "nick";
        info.mServerId = "1";
        info.mServerName = "s1";
        int[] code = {-1};
        bridge.uploadPlayerInfoWithInterception(info, r -> code[0] = r.mResultCode);
        Wait.until(() -> code[0] != -1);
        assertEquals(0, code[0]);
        return info.mType;
    }

    @Test
    public void roleUploadIsRecordedOnceAndTypedPerPlayer() throws Exception {
        TestBridge bridge = bridge("u-roles", 108);
        login(bridge);
        String player = "p" + System.nanoTime();
        assertEquals(102, upload(bridge, player, "1"));
        Wait.until(() -> "s1".equals(SPCenter.getString("SP_SERVER_NAME", "-1")));
        assertEquals(-1, upload(bridge, player, "1"));
        assertEquals(101, upload(bridge, player, "2"));
        Wait.until(() -> "2".equals(SPCenter.getString("SP_PLAYER_LEVEL", "-1")));
        login(bridge);
        assertEquals(100, upload(bridge, player, "2"));

        String role = "{\"game_uin\":\"108_u-roles\",\"zuid\":\"" + bridge.zuid() + "\",\"player_info\":{\"player_id\":\"" + player + "\"}}";
        JSONObject res = res(call(l -> GPServerRequest.uploadPlayerInfoRequest(activity, 108, role.getBytes(), l)));
        assertEquals(3, res.getJSONObject("role_res").getInt("uploads"));
        JSONObject refused = res(call(l -> GPServerRequest.uploadPlayerInfoRequest(activity, 108,
                role.replace("108_u-roles", "108_u1").getBytes(), l)));
        assertEquals(1, refused.getInt("result"));
    }

    @Test
    public void mainActivityOpenedBeforeTheStartReachesTheBridge() {
        ActivityController<Activity> main = Robolectric.buildActivity(Activity.class).setup();
        InstrumentationManager.init();
        InstrumentationManager.hookInstrumentation();
        TestBridge bridge = bridge("u1", 108);
        TestBridge.mainActivity(Activity.class.getName());
        main.pause().resume();
        assertSame(main.get(), bridge.resumed);
    }

    @Test
    public void storesAndMoneyFormatKeepTheirRules() {
        assertEquals("6.00", DigitUtils.floatToStringTwoDecimal(6f));
        assertEquals("1.01", DigitUtils.floatToStringTwoDecimal(1.005f));
        assertEquals("20.00", DigitUtils.floatToStringTwoDecimal(19.999f));

        JsonSpCenter store = JsonSpCenter.getInstance();
        assertFalse(store.contains("p_create_time"));
        assertEquals("", store.getString("p_level"));
        store.putLong("p_create_time", 1700000000L);
        store.putString("p_level", "3");
        assertTrue(store.contains("p_create_time"));
        assertEquals(1700000000L, store.getLong("p_create_time"));
        assertEquals("3", store.getString("p_level"));
        assertEquals("-1", SPCenter.getString("p_level", "-1"));
        SPCenter.putString("p_level", "4");
        assertEquals("3", store.getString("p_level"));
    }
}
