package com.taldario.androidegret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.game.usdk.GameUSDK;
import com.game.usdk.listener.GameUInitListener;
import com.game.usdk.listener.GameULoginListener;
import com.game.usdk.listener.GameUPayListener;
import com.game.usdk.model.GameUGameData;
import com.game.usdk.model.GameUOrder;
import com.game.usdk.model.GameUParams;
import com.game.usdk.model.GameUPlatformUser;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import support.Wait;

/** The game host as it starts and serves the game, with a channel platform of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class HostTest {

    /** The channel platform named in the configuration here (the build has none yet): signs one player in at once. */
    public static class Channel extends com.game.usdk.platform.Platform {
        static String order;
        static GameUPayListener payListener;
        static final List<GameUGameData> reports = new ArrayList<>();

        public Channel(Context context) {
            super(context);
        }

        @Override
        protected void initPlatform(Context context, GameUInitListener listener) {
            listener.initSuccess();
        }

        @Override
        protected void loginPlatform(Context context, GameULoginListener listener) {
            GameUPlatformUser user = new GameUPlatformUser(context);
            user.setPuid("gp1");
            user.setPtoken("gptoken");
            loginVerifyToken(context, user, listener);
        }

        @Override
        protected void payPlatform(Context context, GameUOrder order, String moid, String data, GameUPayListener listener) {
            Channel.order = data;
            payListener = listener;
        }

        @Override
        public void reportData(GameUGameData gameData) {
            reports.add(gameData);
        }
    }

    private final String loadUrl = PlatformInstance.loadUrl;
    private final String loadChannelUrl = PlatformInstance.loadChannelUrl;

    @Before
    public void setUp() throws Exception {
        Wait.server();
        configure(Channel.class.getName());
        set(PlatformInstance.class, "mActivity", null);
        Channel.order = null;
        Channel.reports.clear();
    }

    @After
    public void tearDown() throws Exception {
        set(GameUSDK.class, "params", null);
        PlatformInstance.loadUrl = loadUrl;
        PlatformInstance.loadChannelUrl = loadChannelUrl;
    }

    @Test
    public void startSignsInThenLoadsTheGame() throws Exception {
        MainActivity a = launch();
        assertTrue(texts(a.root).contains(a.getString(R.string.launching)));
        Wait.until(() -> a.loadingView.getParent() == null);
        assertTrue(texts(a.loadingView).contains(a.getString(R.string.entering)));
        assertTrue(new File(a.getFilesDir(), "game/js/main.js").exists());
        assertEquals(0, heard(a, "finishInit").getInt("code"));
        assertEquals(0, heard(a, "init").getInt("code"));
    }

    @Test
    public void withoutPlatformInitFailureShowsAndTheGameWaits() throws Exception {
        configure("");
        MainActivity a = launch();
        assertEquals("未配置渠道平台", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(a.root).contains(a.getString(R.string.launching)));
        assertTrue(a.engine.gameMessages().isEmpty());
    }

    @Test
    public void failedLoadShowsErrorAndATapLoadsAgain() throws Exception {
        PlatformInstance.loadUrl = "http://client.game-cdn.example/38wan/runtime/missing.json";
        MainActivity a = launch();
        String error = a.getString(R.string.connectingError);
        Wait.until(() -> texts(a.loadingView).contains(error));
        assertTrue(find(a.loadingView, error).getAnimation() != null);
        PlatformInstance.loadUrl = loadUrl;
        a.loadingView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        Wait.until(() -> a.loadingView.getParent() == null);
    }

    @Test
    public void channelIdComesFromTheCacheElseFromTheServerRetryingFailures() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("getChannelId", Context.MODE_PRIVATE);
        prefs.edit().putInt("channelId", 5).commit();
        MainActivity cached = launch();
        Wait.until(() -> cached.loadingView.getParent() == null);
        assertEquals(5, PlatformInstance.zocId);

        prefs.edit().clear().commit();
        PlatformInstance.loadChannelUrl = loadChannelUrl.replace("?appid=", "?x=");
        MainActivity fetched = launch();
        Wait.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("网络错误"));
        PlatformInstance.loadChannelUrl = loadChannelUrl;
        Wait.until(() -> fetched.loadingView.getParent() == null);
        assertTrue(prefs.getInt("channelId", 0) > 3700);
        assertEquals(prefs.getInt("channelId", 0), PlatformInstance.zocId);
    }

    @Test
    public void loginChoiceHandsTheGameTheVerifiedToken() throws Exception {
        MainActivity a = started();
        call(a, "login", null);
        assertTrue(texts(a.loginView).contains(a.getString(R.string.pleaseLogin)));
        a.loginView.linearLayout.getChildAt(0).performClick();
        Wait.until(() -> heard(a, "login") != null);
        JSONObject answer = new JSONObject(heard(a, "login").getString("data"));
        assertEquals(0, answer.getInt("code"));
        assertEquals(32, answer.getJSONObject("token").getString("pst").length());
        assertNull(a.loginView.getParent());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void payTurnsTheOrderJsonIntoAnUsdkOrder() throws Exception {
        MainActivity a = started();
        call(a, "pay", new JSONObject("{money:6,game_coin:65,sid:5,actor_id:'r1',time:'1700000000',sign:'s1',"
                + "order_no:'cp1',product_id:'p6',subject:'60元宝',ext:'e1'}"));
        Wait.until(() -> Channel.order != null);
        JSONObject order = new JSONObject(Channel.order);
        assertEquals("{money=6, radio=10, server_id=5, server_name=5, role_id=r1, role_name=r1, order_time=1700000000, sign=s1, "
                + "cp_order_id=cp1, product_id=p6, product_name=60元宝, ext=e1}", fields(order, "money", "radio", "server_id",
                "server_name", "role_id", "role_name", "order_time", "sign", "cp_order_id", "product_id", "product_name", "ext"));
        assertTrue(order.getString("moid").startsWith("U"));
        assertNull(heard(a, "pay"));
        Channel.payListener.paySuccess();
        assertEquals(0, heard(a, "pay").getInt("code"));
    }

    @Test
    public void roleReportsFillEmptyFieldsFromTheLastValues() throws Exception {
        MainActivity a = started();
        call(a, "onLogin", new JSONObject("{userId:'r1',serverId:'5',serverName:'S5',name:'Ann',level:3,balance:100,vip:2}"));
        call(a, "onUpdate", new JSONObject("{level:3}"));
        call(a, "onUpdate", new JSONObject("{level:4}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, Channel.reports.size());
        assertEquals(1003, Channel.reports.get(0).getDataType());
        assertEquals(1001, Channel.reports.get(1).getDataType());
        GameUGameData update = Channel.reports.get(2);
        assertEquals("1004 5 S5 r1 Ann 100 4 0", update.getDataType() + " " + update.getZoneId() + " " + update.getZoneName() + " "
                + update.getRoleId() + " " + update.getRoleName() + " " + update.getBalance() + " " + update.getRoleLevel() + " "
                + update.getVipLevel());
    }

    @Test
    public void logoutAnswersTheGameAndTheNextSignInRestartsIt() throws Exception {
        MainActivity a = started();
        call(a, "logout", null);
        assertEquals(2, heard(a, "logout").getInt("code"));
        assertFalse(a.engine.gameMessages().get(a.engine.gameMessages().size() - 1).contains("\"init\""));
        Wait.until(() -> a.engine.gameMessages().get(a.engine.gameMessages().size() - 1).contains("\"init\""));
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static MainActivity started() {
        MainActivity a = launch();
        Wait.until(() -> a.loadingView.getParent() == null);
        return a;
    }

    private static void call(MainActivity a, String action, Object data) throws Exception {
        a.engine.callNative(new JSONObject().put("action", action).put("data", data).toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last message of the host to the game for the action, or null. */
    private static JSONObject heard(MainActivity a, String action) {
        JSONObject last = null;
        for (String message : a.engine.gameMessages()) {
            JSONObject json = new JSONMessage(message).toJSON();
            if (json.optString("action").equals(action)) last = json;
        }
        return last;
    }

    private static String fields(JSONObject json, String... names) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String name : names) out.append(out.length() == 0 ? "{" : ", ").append(name).append('=').append(json.getString(name));
        return out.append('}').toString();
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void configure(String platform) throws Exception {
        Properties config = new Properties();
        config.setProperty("platform", platform);
        config.setProperty("platformId", "117");
        set(GameUSDK.class, "params", new GameUParams(config));
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(type == GameUSDK.class ? GameUSDK.getInstance() : null, value);
    }
}
