/*
 * Robolectric tests that drive PayClient.pay from a bare activity and check the callback, the pay
 * page, its JavaScript bridge named pay, and each pay channel against the AccountApi and HttpApi
 * test servers. Helpers sign a user in on the device, start a payment, wait for its answer, open
 * the page the SDK started and send the order request the page's script would send. tearDown
 * switches every channel SDK back to unpaid so no test leaks into the next. Codes seen here: 1
 * paid, 2 page left unpaid, 3 empty game or order id, 4 zero amount.
 */
package com.drareria.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.drareria.pay.listener.AlipayListener;
import com.drareria.pay.wxpay.WXpayInfo;
import com.drareria.pay.zaltedex.ZaltedexInfo;
import com.elnezo.account.AuthenticationActivity;
import com.elnezo.account.SigninActivity;
import com.elnezo.account.model.Account;
import com.elnezo.util.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ipaynow.plugin.api.IpaynowPlugin;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;
import com.zaltedex.smc.sdk.pay.SMCPaymentClient;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.AccountApi;
import server.HttpApi;
import support.Wait;

/** PayClient.pay as a game calls it: the pay page, its bridge "pay" (the tests play the page's script) and the channels. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    private static final String GAME = "pay-game";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fresh plain activity for each test, passed to PayClient as the caller.
     */
    private Activity game;
    /**
     * Boxed so that null means no answer yet; pay resets it and answered waits for it.
     */
    private Boolean paid;
    private String code;
    private PayActivity page;
    private WebView web;
    private PayJSObject bridge;

    @Before
    public void setUp() {
        Wait.server();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // These static paid switches are flipped by the tests and would otherwise carry over into
        // the next one.
        PayTask.setPaid(false);
        IpaynowPlugin.setPaid(false);
        UPPayAssistEx.setPaid(false);
        WXAPIFactory.setPaid(false);
        SMCPaymentClient.setPaid(false);
    }

    /** A passport user with coins, signed in on the device as a sign-in leaves the account. */
    private AccountApi.User signedIn(String name, int coins, String phone) {
        AccountApi.User user = AccountApi.register(name, "secret1");
        user.coins = coins;
        user.phone = phone;
        // Values go to Account slots by position, index 0 to slot 1, and null entries are left
        // unset; slot 8 is 1 only when a phone is given, slot 11 holds the coins and slot 15 the
        // session cookie, which the tests read back.
        String[] slots = { name, user.uid, null, null, user.passid, null, null, phone.isEmpty() ? "0" : "1", "1", null,
                String.valueOf(coins), null, null, null, "I=" + AccountApi.session(user) + ";HttpOnly", "1" };
        // Counts from 1 to match setUserInfo's slot numbering while the array is 0-based.
        for (int slot = 1; slot <= slots.length; slot++) {
            if (slots[slot - 1] != null) Account.getExistedInstance().setUserInfo(slot, slots[slot - 1], app);
        }
        return user;
    }

    private void pay(String gameId, String order, float money) {
        paid = null;
        // The callback fills paid and code, which answered polls for.
        new PayClient().pay(game, (success, result) -> { paid = success; code = result; }, gameId, order, money, false);
    }

    private void answered(boolean success, String expected) {
        // Blocks until the callback has fired, then checks both its flag and its code.
        Wait.until(() -> paid != null);
        assertEquals(success, paid);
        assertEquals(expected, code);
    }

    /** Builds the next activity of that type the SDK started. */
    private <T extends Activity> T started(Class<T> type) {
        Intent[] next = new Intent[1];
        // Each poll takes the next started intent and discards those for other classes until one
        // names the wanted type; next is an array so the lambda can assign it.
        Wait.until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && type.getName().equals(next[0].getComponent().getClassName()));
        // Runs the activity through its lifecycle with that intent.
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    private void open() {
        page = started(PayActivity.class);
        // The WebView is found by the resource name web, and the bridge is the object registered
        // for scripts under the name pay.
        web = (WebView) page.findViewById(Utils.getId(app, "web"));
        bridge = (PayJSObject) shadowOf(web).getJavascriptInterface("pay");
    }

    /** What the page's script does for a channel: asks the pay server for an order of the bridge's info. */
    private static JsonObject order(String info, String channel, String form) throws Exception {
        // Posts a form with the channel, the extra fields and the URL-encoded info to the order
        // endpoint and parses the JSON reply.
        HttpURLConnection request = (HttpURLConnection) new URL("https://pay.example/index.php?c=pay&d=order").openConnection();
        request.setDoOutput(true);
        request.getOutputStream().write(("channel=" + channel + "&" + form + "&info=" + URLEncoder.encode(info, "UTF-8")).getBytes("UTF-8"));
        return JsonParser.parseReader(new InputStreamReader(request.getInputStream(), "UTF-8")).getAsJsonObject();
    }

    private static String decoded(String encoded) {
        // The Base64 text is decoded without line wrapping and read with the platform default
        // charset.
        return new String(Base64.decode(encoded, Base64.NO_WRAP));
    }

    @Test
    public void payChecksItsInputThenOpensThePageForTheAmount() throws Exception {
        // Input checks answer before any page opens: a zero amount gives 4, an empty game or order
        // id gives 3.
        pay(GAME, "o-check", 0f);
        answered(false, "4");
        pay("", "o-check", 6f);
        answered(false, "3");
        pay(GAME, "", 6f);
        answered(false, "3");

        AccountApi.User user = signedIn("open_amy", 0, "13800002001");
        pay(GAME, "o-open", 6f);
        open();
        // The page URL carries sdkver 35 and the running API level.
        assertEquals("https://pay.example/index.php?c=pay&d=indexS&sdkver=35&sysver=" + Build.VERSION.SDK_INT, shadowOf(web).getLastLoadedUrl());
        // The cookie set for the page is the part of slot 15 before the semicolon, the session
        // without its HttpOnly flag.
        assertEquals(Account.getExistedInstance().getUserInfo(15, app).split(";")[0], CookieManager.getInstance().getCookie(PayActivity.URL));
        JSONObject info = new JSONObject(bridge.getListInfo());
        assertEquals("6.0", info.getString("fee"));
        assertEquals("o-open", info.getString("idThird"));
        assertEquals(user.uid, info.getString("userId"));
        assertEquals(user.passid, info.getString("passId"));
        // feeCheck is the amount times 100 in Base64: 6 yuan gives 600.0.
        assertEquals("600.0", decoded(info.getString("feeCheck")));
        assertEquals(new JSONObject().put("uid", user.uid).put("gameId", GAME).put("fee", "6.0").toString(), decoded(info.getString("voucherInfo")));
        // Polls until HttpApi has received an action 4 for trade o-open.
        Wait.until(() -> HttpApi.actions().stream().anyMatch(a -> a.has("tradeId") && "o-open".equals(a.get("tradeId").getAsString()) && "4".equals(a.get("action").getAsString())));

        // Back is held while the page blocks it; after releaseBack the same key leaves the page
        // and pay answers code 2.
        page.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(page.isFinishing());
        bridge.releaseBack();
        page.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        answered(false, "2");
    }

    @Test
    public void nobodySignedInSignsInFirst() throws Exception {
        // Registered but not signed in on the device, so pay must first open the sign-in screen.
        AccountApi.register("first_ben", "secret1").phone = "13800002002";
        pay(GAME, "o-first", 6f);
        FragmentActivity signin = started(SigninActivity.class);
        Fragment[] screen = new Fragment[1];
        // The sign-in fragment sits inside a dialog fragment tagged dialog and has a view only
        // once created, so both are polled.
        Wait.until(() -> {
            Fragment dialog = signin.getSupportFragmentManager().findFragmentByTag("dialog");
            screen[0] = dialog == null ? null : dialog.getChildFragmentManager().findFragmentByTag("signin");
            return screen[0] != null && screen[0].getView() != null;
        });
        ((TextView) screen[0].getView().findViewById(Utils.getId(app, "et_username"))).setText("first_ben");
        ((TextView) screen[0].getView().findViewById(Utils.getId(app, "et_password"))).setText("secret1");
        // After signing in, the pay page opens carrying the new user's name in the bridge info.
        screen[0].getView().findViewById(Utils.getId(app, "tv_signin")).performClick();
        open();
        assertEquals("first_ben", new JSONObject(bridge.getListInfo()).getString("userName"));
        // Closing the page without paying answers code 2.
        bridge.closePage();
        answered(false, "2");
    }

    /**
     * From the page, with 20 coins (2 yuan) used first on a 6 yuan order: unpaid, the page reloads,
     * shows its failure and the coins stay; paid, the provider's notice spends them and they refresh.
     */
    private void unpaidThenPaid(String channel, Consumer<Boolean> setPaid, Consumer<String> start) throws Exception {
        AccountApi.User user = signedIn(channel + "_cy", 20, "13800002003");
        pay(GAME, "o-" + channel, 6f);
        open();
        // The order asks to use coins, and its payInfo starts the channel, which fails while its
        // SDK is unpaid.
        start.accept(order(bridge.getListInfo(), channel, "useCoin=1").get("payInfo").getAsString());
        Wait.until(() -> {
            // Each poll reports a finished page load until the last loaded URL is the popFail
            // script call, the failure the reloaded page shows.
            shadowOf(web).getWebViewClient().onPageFinished(web, PayActivity.URL);
            return "javascript:popFail()".equals(shadowOf(web).getLastLoadedUrl());
        });
        bridge.closePage();
        answered(false, "2");
        // Unpaid, the server balance stays at 20 coins.
        assertEquals(20, user.coins);

        // From here the channel SDK reports success.
        setPaid.accept(true);
        pay(GAME, "o2-" + channel, 6f);
        open();
        start.accept(order(bridge.getListInfo(), channel, "useCoin=1").get("payInfo").getAsString());
        // Paid answers code 1; the server spends all 20 coins and Account slot 11 catches up to 0
        // after the refresh.
        answered(true, "1");
        assertEquals(0, user.coins);
        Wait.until(() -> "0".equals(Account.getExistedInstance().getUserInfo(11, app)));
        // The bridge remembers the channel used last.
        assertEquals(channel, bridge.getLastPayType());
    }

    @Test
    public void alipayFromThePage() throws Exception {
        unpaidThenPaid("alipaysdk", PayTask::setPaid, payInfo -> bridge.payUseAlipay(payInfo));
    }

    @Test
    public void ipaynowFromThePage() throws Exception {
        unpaidThenPaid("wxipaynow", IpaynowPlugin::setPaid, payInfo -> bridge.payUseIpaynow(payInfo));
    }

    @Test
    public void unionPayFromThePageAnswersThroughTheActivityResult() throws Exception {
        unpaidThenPaid("unionpaysdk", UPPayAssistEx::setPaid, payInfo -> {
            bridge.payUseUnionPaySdk(payInfo);
            // The UnionPay plugin is started for a result and its intent must carry mode 00.
            ShadowActivity.IntentForResult plugin = shadowOf(page).getNextStartedActivityForResult();
            assertEquals("00", plugin.intent.getStringExtra("mode"));
            Activity unionPay = Robolectric.buildActivity(com.unionpay.uppay.PayActivity.class, plugin.intent).setup().get();
            Wait.until(unionPay::isFinishing);
            // The test hands the plugin's result code and intent back to the pay page itself.
            shadowOf(page).receiveResult(plugin.intent, shadowOf(unionPay).getResultCode(), shadowOf(unionPay).getResultIntent());
        });
    }

    @Test
    public void coinsPayInThePageThenTheUserWithoutPhoneIsAskedToBindOne() throws Exception {
        AccountApi.User user = signedIn("coin_dot", 60, "");
        pay(GAME, "o-coin", 6f);
        open();
        // At 10 coins a yuan, 60 coins equal the 6 yuan order; the alipay channel with useCoin=1
        // answers code 400, while the coin channel pays outright and leaves 0 coins.
        assertEquals(400, order(bridge.getListInfo(), "alipaysdk", "useCoin=1").get("code").getAsInt());
        JsonObject answer = order(bridge.getListInfo(), "coin", "useCoin=1");
        assertEquals(0, user.coins);
        bridge.reflushUserCoin();
        // The page's success call with the order id; slot 8 is 0 for this phoneless user, and the
        // bind-phone dialog appears.
        bridge.wapPayResult(1, answer.get("orderId").getAsString());
        Wait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog bind = ShadowDialog.getLatestDialog();
        // Cancelling the bind dialog lets the answer go out as code 1.
        bind.findViewById(Utils.getId(app, "tv_cancle")).performClick();
        answered(true, "1");
        Wait.until(() -> "0".equals(Account.getExistedInstance().getUserInfo(11, app)));
    }

    @Test
    public void pageCallsAnswerFromTheUsersData() throws Exception {
        AccountApi.User user = signedIn("js_eve", 35, "13800002004");
        pay(GAME, "o-js", 0.5f);
        open();
        // 35 coins; for 0.5 yuan feeCheck is 50.0.
        assertEquals("35", new JSONObject(bridge.getListInfo()).getString("coinNum"));
        assertEquals("50.0", decoded(new JSONObject(bridge.getListInfo()).getString("feeCheck")));
        // The cached info gives coinNum as a number where the live info gives a string.
        assertEquals(35, new JSONObject(bridge.getListInfoCache()).getInt("coinNum"));
        user.coins = 50;
        bridge.reflushUserCoin();
        // reflushUserCoin brings the new balance of 50 into Account slot 11 in the background.
        Wait.until(() -> "50".equals(Account.getExistedInstance().getUserInfo(11, app)));
        JSONObject buy = new JSONObject(bridge.getInfoForbuyCoin());
        assertEquals(user.uid, buy.getString("userId"));
        assertEquals("js_eve", buy.getString("userName"));
        assertEquals(GAME, buy.getString("gameId"));
        assertEquals("", bridge.getLastPayType());
        bridge.setLastPayType("wxipaynow");
        assertEquals("wxipaynow", bridge.getLastPayType());
        // The SDK version is given both as 3.5 and as 35.
        assertEquals("3.5", bridge.getSdkVersionCode());
        assertEquals(35, bridge.getSdkVersionCodeNew());
        assertEquals("1", bridge.getRealNameStatus());
        assertTrue(bridge.isHolden());
        bridge.toast("充值说明");
        assertEquals("充值说明", ShadowToast.getTextOfLatestToast());
        bridge.openLink("https://pay.example/help");
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app).checkActivities(true); // no app here opens links: the call opens nothing and the page stays
        bridge.openLink("https://pay.example/help");
        assertNull(shadowOf(app).getNextStartedActivity());
        // The authentication screen starts from the bridge, and the pending pay then answers code
        // 2.
        bridge.gotoAuthentication();
        started(AuthenticationActivity.class);
        answered(false, "2");
    }

    @Test
    public void wechatBuysCoinsAndSmcStopsAtItsCertificateCheck() throws Exception {
        AccountApi.User user = signedIn("wx_fay", 0, "13800002005");
        pay(GAME, "o-wx", 6f);
        open();
        List<String> results = new CopyOnWriteArrayList<>();
        // Records each callback as text so the order of outcomes can be checked in one assertion.
        AlipayListener listener = new AlipayListener(null) {
            public void error(int errno, String error) { results.add("error " + errno); }
            public void paySuccess(String result) { results.add("paid"); }
            public void payError(int errno, String error) { results.add("payError " + errno); }
        };
        JsonObject wx = order(bridge.getInfoForbuyCoin(), "wxpay", "fee=6").getAsJsonObject("payInfo");
        // First WeChat attempt while unpaid, recorded as error 80002.
        Pay2345.pay(new Gson().fromJson(wx, WXpayInfo.class), page, listener);
        WXAPIFactory.setPaid(true);
        String secret = wx.get("app_secret").getAsString();
        // A wrong app secret makes the paid attempt fail with 40125; restoring the real one pays
        // and adds 60 coins for 6 yuan.
        wx.addProperty("app_secret", "wrong");
        Pay2345.pay(new Gson().fromJson(wx, WXpayInfo.class), page, listener);
        // Waits on the count because the channel answers in the background.
        Wait.until(() -> results.size() == 2);
        wx.addProperty("app_secret", secret);
        Pay2345.pay(new Gson().fromJson(wx, WXpayInfo.class), page, listener);
        Wait.until(() -> results.size() == 3);
        assertEquals(60, user.coins);

        // no SMC client is installed here, so no fingerprint to compare: its certificate check refuses the payment
        ZaltedexInfo smc = new ZaltedexInfo();
        smc.payInfo = new JSONObject(order(bridge.getInfoForbuyCoin(), "smc", "fee=30").get("payInfo").toString());
        SMCPaymentClient.setPaid(true);
        Pay2345.pay(smc, page, listener);
        // Order of outcomes: unpaid WeChat, wrong secret, paid WeChat, then SMC refused with
        // 70000; the balance stays at 60.
        assertEquals("[error 80002, error 40125, paid, error 70000]", results.toString());
        assertEquals(60, user.coins);
        bridge.closePage();
        answered(false, "2");
    }
}
