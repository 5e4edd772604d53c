/*
 * Runs MainActivity, the game host, end to end under Robolectric. Each test launches it, completes
 * sign-in on the SigninActivity it opens, then acts for the game: it sends JSON actions through
 * engine.callNative and reads the host's replies from engine.gameMessages. The SDKs answer on
 * other threads and through servers, so most checks go through Wait.until rather than a single
 * looper idle. The SDKs keep static singletons. setUp clears them by reflection, and tearDown puts
 * back the GameUSDK params and the two PlatformInstance URLs that some tests overwrite.
 * Server-side effects are read back through AccountApi, BridgeApi and HttpApi.
 */
package com.taldario.androidegret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.drareria.pay.PayActivity;
import com.drareria.pay.PayJSObject;
import com.drareria.user.UserClient;
import com.elnezo.account.SigninActivity;
import com.elnezo.account.floating.EventActivity;
import com.elnezo.account.floating.FloatView;
import com.elnezo.update.UpdateDialogActivity;
import com.elnezo.update.UpdateInfo;
import com.elnezo.util.Game2345SDK;
import com.elnezo.util.Utils;
import com.game.usdk.GameUSDK;
import com.game.usdk.model.GameUParams;
import com.google.gson.JsonObject;
import com.veltevio.sdk.access.IGPApi;
import com.veltevio.sdk.bridge.GPApiWrapper;
import com.veltevio.sdk.bridge.Game2345BridgeApi;
import com.veltevio.sdk.util.SPCenter;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import server.AccountApi;
import server.BridgeApi;
import server.HttpApi;
import support.Wait;

/**
 * The game host as it starts and serves the game, through the unified SDK, the bridge SDK and the
 * account and pay SDK, against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class HostTest {

    /**
     * Static so every signIn in the run registers a new account name and phone, whichever test
     * calls it.
     */
    private static final AtomicInteger USERS = new AtomicInteger();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The URLs as they stood when the test instance was built, so tearDown can restore both static
     * fields after a test points them elsewhere.
     */
    private final String loadUrl = PlatformInstance.loadUrl;
    private final String loadChannelUrl = PlatformInstance.loadChannelUrl;
    /**
     * The controller of the last launched host, kept so tests can pause and resume it.
     */
    private ActivityController<MainActivity> host;

    @Before
    public void setUp() throws Exception {
        // The servers must be reachable before anything is launched.
        Wait.server();
        set(PlatformInstance.class, "mActivity", null);
        // each test is a new process: the bridge SDK starts anew
        set(GPApiWrapper.class, "instance", null);
        set(Game2345BridgeApi.class, "instance", null);
    }

    @After
    public void tearDown() throws Exception {
        set(GameUSDK.class, "params", null);
        // Restores the URLs that failedLoadShowsErrorAndATapLoadsAgain and the channel-id test
        // replace.
        PlatformInstance.loadUrl = loadUrl;
        PlatformInstance.loadChannelUrl = loadChannelUrl;
    }

    @Test
    public void startSignsInThenTheGameGetsTheVerifiedTokenAndTheFloatingWindow() throws Exception {
        // Before sign-in the root shows only the launching text.
        MainActivity a = launch();
        assertTrue(texts(a.root).contains(a.getString(R.string.launching)));
        AccountApi.User user = signIn(screen());
        // The loading view is detached once the game has loaded after sign-in.
        Wait.until(() -> a.loadingView.getParent() == null);
        assertTrue(texts(a.loadingView).contains(a.getString(R.string.entering)));
        // The game's files are unpacked under the app's files directory before it starts.
        assertTrue(new File(a.getFilesDir(), "game/js/main.js").exists());
        assertEquals(0, heard(a, "finishInit").getInt("code"));
        assertEquals(0, heard(a, "init").getInt("code"));
        IGPApi bridge = GPApiWrapper.getInstance();
        // The bridge SDK's login uin is the account uid with the prefix "108_".
        assertEquals("108_" + user.uid, bridge.getLoginUin());
        assertEquals(user.name, bridge.getAccountName());
        // the start check, after the first sign-in: no newer release, so the newest event
        assertEquals("充值返利", next(EventActivity.class).getStringExtra("title"));

        // A login call from the game shows the login view; tapping its first entry answers the
        // game with a 32-character pst token and removes the view.
        call(a, "login", null);
        assertTrue(texts(a.loginView).contains(a.getString(R.string.pleaseLogin)));
        a.loginView.linearLayout.getChildAt(0).performClick();
        Wait.until(() -> heard(a, "login") != null);
        JSONObject answer = new JSONObject(heard(a, "login").getString("data"));
        assertEquals(0, answer.getInt("code"));
        assertEquals(32, answer.getJSONObject("token").getString("pst").length());
        assertNull(a.loginView.getParent());
        // The keep-screen-on window flag is set once the game is logged in.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // back from the sign-in screen: the floating window shows while the game is in front
        host.pause().resume();
        // The floating window is tied to the host being resumed: shown on resume, gone on pause.
        assertTrue(floatShown(a));
        host.pause();
        assertFalse(floatShown(a));
    }

    @Test
    public void newerReleaseIsOfferedAfterTheFirstSignIn() throws Exception {
        // Publishes version 33 with a 1 KiB package so the start check finds a newer release than
        // the one installed.
        HttpApi.publish("5117", 33, "1.33", app.getPackageName(), new byte[1024]);
        try {
            launch();
            signIn(screen());
            Intent offer = next(UpdateDialogActivity.class);
            // The offer carries an UpdateInfo whose version is the published "1.33".
            assertEquals("1.33", ((UpdateInfo) offer.getSerializableExtra("update_info")).version);
        } finally {
            HttpApi.publish("5117", 32, "1.32", app.getPackageName(), new byte[0]); // the installed version: no offer
        }
    }

    @Test
    public void withoutPlatformInitFailureShowsAndTheGameWaits() throws Exception {
        // An empty platform property is what makes the unified SDK's init fail.
        Properties config = new Properties();
        config.setProperty("platform", "");
        set(GameUSDK.class, "params", new GameUParams(config));
        MainActivity a = launch();
        // The failure shows a toast, and the host stays on its launching screen and sends the game
        // nothing.
        assertEquals("未配置渠道平台", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(a.root).contains(a.getString(R.string.launching)));
        assertTrue(a.engine.gameMessages().isEmpty());
    }

    @Test
    public void failedLoadShowsErrorAndATapLoadsAgain() throws Exception {
        // Points the game load at a missing resource, so loading fails after sign-in.
        PlatformInstance.loadUrl = "http://client.game-cdn.example/38wan/runtime/missing.json";
        MainActivity a = launch();
        signIn(screen());
        String error = a.getString(R.string.connectingError);
        Wait.until(() -> texts(a.loadingView).contains(error));
        // The error text is animated.
        assertTrue(find(a.loadingView, error).getAnimation() != null);
        // The URL is restored before the tap, so the retry it starts can load the game.
        PlatformInstance.loadUrl = loadUrl;
        // An ACTION_UP at (10, 10) on the loading view starts the load again.
        a.loadingView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        Wait.until(() -> a.loadingView.getParent() == null);
    }

    @Test
    public void channelIdComesFromTheCacheElseFromTheServerRetryingFailures() throws Exception {
        // A cached channel id of 5 is served to the launch.
        SharedPreferences prefs = app.getSharedPreferences("getChannelId", Context.MODE_PRIVATE);
        prefs.edit().putInt("channelId", 5).commit();
        launch();
        // The sign-in screen is closed without signing in; the test waits until the bridge has
        // answered and cleared its observer.
        screen().finish();
        Wait.until(() -> get(Game2345BridgeApi.getInstance(), "mSigninObsv") == null); // the sign-in, closed, answered
        // The cached value is used as is.
        assertEquals(5, PlatformInstance.zocId);

        prefs.edit().clear().commit();
        // With the cache cleared, renaming the query parameter makes the server refuse, so the
        // first fetch fails with a network-error toast.
        PlatformInstance.loadChannelUrl = loadChannelUrl.replace("?appid=", "?x=");
        MainActivity fetched = launch();
        Wait.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("网络错误"));
        // Restoring the URL lets a retry succeed without relaunching.
        PlatformInstance.loadChannelUrl = loadChannelUrl;
        signIn(screen());
        Wait.until(() -> fetched.loadingView.getParent() == null);
        // A value above 3700 can only have come from the server, not from the earlier 5 or the
        // default 0; it is both cached and used.
        assertTrue(prefs.getInt("channelId", 0) > 3700);
        assertEquals(prefs.getInt("channelId", 0), PlatformInstance.zocId);
    }

    @Test
    public void payOrdersAtTheBridgeServerThenPaysTheAmountThroughPayClient() throws Exception {
        MainActivity a = started();
        call(a, "pay", new JSONObject("{money:6,game_coin:65,sid:5,actor_id:'r1',time:'1700000000',sign:'s1',"
                + "order_no:'cp1',product_id:'p6',subject:'60元宝',ext:'e1'}"));
        Intent intent = next(PayActivity.class);
        // The money is passed on as a decimal string, "6.0", with the host's game id "5117".
        assertEquals("6.0", intent.getStringExtra("money"));
        assertEquals("5117", intent.getStringExtra("gameid"));
        JSONObject order = new JSONObject(intent.getStringExtra("list"));
        JSONObject reserved = new JSONObject(order.getString("reserved"));
        // The order returned by the bridge server shows the money with two decimals, "6.00", the
        // item, the status "unpaid", and in its nested reserved JSON the subject and the role.
        assertEquals("6.00 p6 unpaid 60元宝 r1", order.getString("money") + " " + order.getString("item_id") + " "
                + order.getString("status") + " " + reserved.getString("item_name") + " " + reserved.getString("player_nickname"));
        // The order number starts with "U", and the same number is repeated inside reserved.
        assertTrue(order.getString("cp_order_no").startsWith("U"));
        assertEquals(order.getString("cp_order_no"), reserved.getString("reserved"));

        PayActivity pay = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        // The game is not answered while the pay page is open.
        assertNull(heard(a, "pay"));
        WebView page = (WebView) pay.findViewById(Utils.getId(app, "web"));
        ((PayJSObject) shadowOf(page).getJavascriptInterface("pay")).wapPayResult(1, "paid");
        Wait.until(() -> heard(a, "pay") != null);
        assertTrue(pay.isFinishing());
        assertEquals(0, heard(a, "pay").getInt("code"));
    }

    @Test
    public void payLeftUnpaidAnswersTheGameAFailure() throws Exception {
        MainActivity a = started();
        call(a, "pay", new JSONObject("{money:6,game_coin:65,sid:5,actor_id:'r1',time:'1700000000',sign:'s1',"
                + "order_no:'cp2',product_id:'p6',subject:'60元宝',ext:'e1'}"));
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, next(PayActivity.class)).setup().get();
        WebView page = (WebView) pay.findViewById(Utils.getId(app, "web"));
        ((PayJSObject) shadowOf(page).getJavascriptInterface("pay")).closePage(); // the user closes it unpaid
        Wait.until(() -> heard(a, "pay") != null);
        // An unpaid close answers the game with code -1.
        assertEquals(-1, heard(a, "pay").getInt("code"));
    }

    @Test
    public void roleReportsReachTheBridgeServerFilledFromTheLastValuesOnlyWhenChanged() throws Exception {
        MainActivity a = launch();
        AccountApi.User user = signIn(screen());
        String uin = "108_" + user.uid;
        Wait.until(() -> a.loadingView.getParent() == null);
        // onLogin supplies the full role. The updates then send level 3 again, then 4, and the
        // test waits until the stored player level reads "4".
        call(a, "onLogin", new JSONObject("{userId:'r1',serverId:'5',serverName:'S5',name:'Ann',level:3,balance:100,vip:2}"));
        call(a, "onUpdate", new JSONObject("{level:3}"));
        call(a, "onUpdate", new JSONObject("{level:4}"));
        Wait.until(() -> "4".equals(SPCenter.getString("SP_PLAYER_LEVEL", "-1")));
        // A second 4 repeats the last value; only level 5 with the new name changes it.
        call(a, "onUpdate", new JSONObject("{level:4}"));
        call(a, "onUpdate", new JSONObject("{level:5,name:'Bo'}"));
        Wait.until(() -> BridgeApi.roles(uin).toString().contains("\"Bo\""));
        List<String> levels = new ArrayList<>();
        for (JsonObject role : BridgeApi.roles(uin)) levels.add(role.get("player_level").getAsString());
        // The reports come in order: the first carries level 3, and from the first 4 onward there
        // are exactly 4 and 5, so the repeated 4 sent no report.
        assertEquals("3", levels.get(0));
        assertEquals("[4, 5]", levels.subList(levels.indexOf("4"), levels.size()).toString());
        // The last report merges the values: id and server from onLogin, name and level from the
        // latest update, plus the host's appid.
        assertEquals("{\"player_id\":\"r1\",\"player_nickname\":\"Bo\",\"player_level\":\"5\",\"server_id\":\"5\","
                + "\"server_name\":\"S5\",\"appid\":\"5117\"}", BridgeApi.roles(uin).get(levels.size() - 1).toString());
        // and each report to the account server, for the signed-in user
        JsonObject[] saved = new JsonObject[1];
        // The assignment inside the condition keeps the matching record in saved[0]; it is never
        // null, so it does not change the match.
        Wait.until(() -> AccountApi.gameData().stream().anyMatch(d -> d.get("uid").getAsString().equals(user.uid)
                && d.get("roleName").getAsString().equals("Bo") && (saved[0] = d) != null));
        // The account server's record has dataType "101", roleLevel as a number and an empty
        // Extend.
        assertEquals("{\"uid\":\"" + user.uid + "\",\"dataType\":\"101\",\"serverId\":\"5\",\"serverName\":\"S5\",\"roleId\":\"r1\","
                + "\"roleName\":\"Bo\",\"roleLevel\":5,\"Extend\":\"\",\"gameId\":\"5117\"}", saved[0].toString());
    }

    @Test
    public void logoutAndTheAccountSdksOwnSignOutOrChangeReachTheGame() throws Exception {
        // A logout from the game is answered with code 2 and opens a sign-in screen flagged as an
        // account change.
        MainActivity a = started();
        call(a, "logout", null);
        assertEquals(2, heard(a, "logout").getInt("code"));
        SigninActivity change = screen();
        assertTrue(change.getIntent().getBooleanExtra(UserClient.INTENT_CHANGE, false));
        Object shown = get(Game2345BridgeApi.getInstance(), "mSigninObsv");
        // the host's own new login, 2.5 s after the logout, joins the screen shown
        Wait.until(() -> get(Game2345BridgeApi.getInstance(), "mSigninObsv") != shown);
        AccountApi.User other = signIn(change);
        // Signing in on that screen re-initialises the game for the new uid, and no other activity
        // is started.
        Wait.until(() -> last(a).contains("\"init\""));
        assertEquals("108_" + other.uid, GPApiWrapper.getInstance().getLoginUin());
        assertNull(shadowOf(app).getNextStartedActivity());
        // the logout was answered once: the new sign-in stays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After three more seconds, exactly one logout message has gone to the game, so the
        // delayed login did not undo the new sign-in.
        assertEquals(1, a.engine.gameMessages().stream().filter(m -> m.contains("\"logout\"")).count());
        call(a, "login", null);
        a.loginView.linearLayout.getChildAt(0).performClick();
        assertEquals(0, new JSONObject(heard(a, "login").getString("data")).getInt("code"));

        // The account SDK's own sign-out tells the game "logout" at once; a sign-in after 300 ms
        // then reaches it as "switchUser".
        new UserClient().signOutAccount(a, "5117"); // as the floating window's switch does
        assertTrue(last(a).contains("\"logout\""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        signIn(screen());
        Wait.until(() -> last(a).contains("\"switchUser\""));

        // Changing the account through the account SDK ends with an "init" for the third user.
        new UserClient().changePrivateAccount(a, "5117");
        AccountApi.User third = signIn(screen());
        Wait.until(() -> last(a).contains("\"init\""));
        assertEquals("108_" + third.uid, GPApiWrapper.getInstance().getLoginUin());
    }

    @Test
    public void userInfoBuiltByHandReadsBackWithItsFriendParams() throws Exception {
        // Only userId and friendParams are set; the round trip through toString must give the same
        // text back.
        UserInfo info = new UserInfo();
        info.userId = "r1";
        info.friendParams = new JSONObject("{guild:'g1'}");
        UserInfo back = new UserInfo(info.toString());
        assertEquals("g1", back.friendParams.getString("guild"));
        assertEquals(info.toString(), back.toString());
        assertNotNull(new UserInfo(new UserInfo().toString()).jsonObject); // read whole, without friendParams too
    }

    @Test
    public void exitDialogCancelAnswersTheGameExitEndsIt() throws Exception {
        MainActivity a = started();
        // The exit action shows a confirm dialog; its negative button answers the game with code 7
        // and keeps the host running.
        call(a, "exit", null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出游戏?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Wait.until(() -> heard(a, "exit") != null);
        assertEquals(7, heard(a, "exit").getInt("code"));
        assertFalse(a.isFinishing());

        // the account SDK's quit (a refused forced update) ends the game
        assertEquals(Integer.valueOf(0), exitStatus(Game2345SDK::quitGame));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        call(a, "exit", null);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming exits with status 1. The wait runs inside the action because the exit comes
        // only after the host finishes.
        assertEquals(Integer.valueOf(1), exitStatus(() -> {
            again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Wait.until(a::isFinishing);
        }));
    }

    private MainActivity launch() {
        // setup takes the host through create, start and resume and keeps the controller in host.
        host = Robolectric.buildActivity(MainActivity.class).setup();
        return host.get();
    }

    private MainActivity started() {
        // Signs in, waits for the game to load, then takes the event activity's intent off the
        // queue so later next() calls see what the test itself causes.
        MainActivity a = launch();
        signIn(screen());
        Wait.until(() -> a.loadingView.getParent() == null);
        next(EventActivity.class);
        return a;
    }

    /** The next activity the program started (past the permission request), of that class. */
    private Intent next(Class<?> type) {
        Intent[] next = new Intent[1];
        // Pops started intents until one has a component; intents without one are dropped. The
        // assertion then fails if it is of another class.
        Wait.until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && next[0].getComponent() != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The sign-in screen the program opened. */
    private SigninActivity screen() {
        // Builds and sets up the sign-in activity from the intent the host started.
        return Robolectric.buildActivity(SigninActivity.class, next(SigninActivity.class)).setup().get();
    }

    /** Signs a new user (with a phone, so no binding is asked) in on the sign-in screen. */
    private static AccountApi.User signIn(FragmentActivity screen) {
        // n gives unique values. For n = 7 the name is "host_7" and the phone "1370000" + "0007",
        // that is "13700000007".
        int n = USERS.incrementAndGet();
        AccountApi.User user = AccountApi.register("host_" + n, "secret1");
        user.phone = String.format("1370000%04d", n);
        Fragment[] signin = new Fragment[1];
        Wait.until(() -> {
            // The sign-in form is a child fragment tagged "signin" inside the fragment tagged
            // "dialog"; it is used only once it has a view and is not hidden.
            Fragment main = screen.getSupportFragmentManager().findFragmentByTag("dialog");
            signin[0] = main == null ? null : main.getChildFragmentManager().findFragmentByTag("signin");
            return signin[0] != null && signin[0].getView() != null && !signin[0].isHidden();
        });
        View view = signin[0].getView();
        ((TextView) view.findViewById(Utils.getId(screen, "et_username"))).setText(user.name);
        ((TextView) view.findViewById(Utils.getId(screen, "et_password"))).setText("secret1");
        view.findViewById(Utils.getId(screen, "tv_signin")).performClick();
        // The screen finishes once sign-in succeeds, so this wait ends only on success.
        Wait.until(screen::isFinishing);
        return user;
    }

    private static boolean floatShown(MainActivity a) {
        // The floating window is added straight to the window manager, so the test scans the views
        // the shadow window manager holds.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews()) {
            if (view instanceof FloatView) return true;
        }
        return false;
    }

    /** Runs the action with System.exit turned into an exception; the exit status, or null. */
    private static Integer exitStatus(Runnable action) {
        // A one-element array lets the anonymous class record the status.
        Integer[] status = {null};
        // Every permission is allowed; only exit is turned into a SecurityException, after the
        // requested status is recorded.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
        } catch (SecurityException e) {
            // the process would end here
        } finally {
            // Removed in finally, so the manager never outlives the action, even when it throws
            // something else.
            System.setSecurityManager(null);
        }
        return status[0];
    }

    private static void call(MainActivity a, String action, Object data) throws Exception {
        // Sends {"action": ..., "data": ...}; JSONObject.put with null data drops the key, then
        // idles the main looper so posted work runs.
        a.engine.callNative(new JSONObject().put("action", action).put("data", data).toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String last(MainActivity a) {
        // The host's latest message to the game; it throws if none has been sent.
        return a.engine.gameMessages().get(a.engine.gameMessages().size() - 1);
    }

    /** The last message of the host to the game for the action, or null. */
    private static JSONObject heard(MainActivity a, String action) {
        // Walks every message and keeps the last whose action matches, so a later answer replaces
        // an earlier one; null if none.
        JSONObject last = null;
        for (String message : a.engine.gameMessages()) {
            JSONObject json = new JSONMessage(message).toJSON();
            if (json.optString("action").equals(action)) last = json;
        }
        return last;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is not visible contributes nothing, nor do its children.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        // The instanceof test in the loop condition ends at once for views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    private static View find(View view, String text) {
        // Depth-first search returning the first TextView with exactly this text.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static Object get(Object owner, String name) {
        try {
            // getDeclaredField sees only fields declared on the runtime class, not inherited ones;
            // any reflection failure fails the test.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Fields are set statically, with a null receiver, except on GameUSDK, where the field
        // belongs to its singleton instance.
        field.set(type == GameUSDK.class ? GameUSDK.getInstance() : null, value);
    }
}
