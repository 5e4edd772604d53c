/*
 * Drives WebViewActivity under Robolectric the way a game would. Each test opens a page through
 * SQGamesSDK.sqLoadUrl and then builds the activity from the intent that call fired. The helpers
 * reach the page's WebView by its resource id and act for the page. They either call the
 * "_dsbridge" JavaScript interface directly or ask the WebViewClient whether it takes over a
 * tapped link. Results are read back from Robolectric shadows: loaded URLs and headers, started
 * intents, toasts, dialogs, the clipboard, shared preferences and logs. Tests that need real link
 * targets first fetch the served page and pick its hrefs by position.
 */
package com.lanrato.h5gamessdk;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.lanrato.h5gamessdk.activity.WebViewActivity;
import com.lanrato.h5gamessdk.callback.CallbackManager;
import com.lanrato.h5gamessdk.model.UserInformation;
import com.taldario.androidegret.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import support.Wait;
import wendu.dsbridge.DWebView;

/** The H5 SDK's page host: opening pages, the URL flags, back, and the page's calls through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * The centre page's served HTML decides which link sits at index 0, 1 and 2 in links(), so
     * reordering that page changes what theCentreLinksFollowTheirFlags taps.
     */
    private static final String CENTER = "https://game.sdkvendor.example/center.html";
    /**
     * The pay page URL, already carrying a query; a test checks that an outgoing intent's data
     * starts with this whole string.
     */
    private static final String PAY = "https://h5.sdkvendor.example/sdk_pay.html?money=6";

    /**
     * Every intent the SDK starts lands in this application's shadow queue, which
     * getNextStartedActivity pops one at a time.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens a page as the game does, through SQGamesSDK.sqLoadUrl from its own activity. */
    private ActivityController<WebViewActivity> open(String url, Bundle extras) {
        // A plain activity, already set up, is the caller handed to sqLoadUrl as the context it
        // starts the page from.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        SQGamesSDK.getInstance().sqLoadUrl(game, url, "用户中心", extras);
        // Popping the started intent and building WebViewActivity from it gives the page the exact
        // extras the SDK wrote, such as url, title and pagestyle; if sqLoadUrl started nothing,
        // the intent here is null.
        return Robolectric.buildActivity(WebViewActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    private static WebView web(Activity page) {
        return page.findViewById(R.id.sq_h5_sdk_webview);
    }

    /** The page's call of a native method, as its script makes it: _dsbridge.call(method, argsJson). */
    private static String js(Activity page, String method, String args) {
        // Calls the native handler as the page's script would, on whatever thread runs this
        // helper; the returned string is the handler's answer, which some tests parse as JSON.
        return ((DWebView.Bridge) shadowOf(web(page)).getJavascriptInterface("_dsbridge")).call(method, args);
    }

    /** The user taps a link of the page. */
    private static boolean click(Activity page, String url) {
        // True means the activity's client dealt with the URL itself rather than leaving the
        // WebView to load it.
        return shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), url);
    }

    /** The links of a page the stand-in server serves. */
    private static List<String> links(String url) throws Exception {
        // The server must be up before the fetch. The body is read as UTF-8, and every
        // double-quoted href is collected in document order; single-quoted hrefs are not matched.
        Wait.server();
        String html = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        List<String> links = new ArrayList<>();
        while (m.find()) {
            links.add(m.group(1));
        }
        return links;
    }

    @Test
    public void sqLoadUrlOpensThePageWithItsTitle() {
        Bundle extras = new Bundle();
        // pagestyle 1 is what the portrait assertion below relies on.
        extras.putInt("pagestyle", 1);
        ActivityController<WebViewActivity> page = open(CENTER, extras);
        assertEquals("用户中心", page.getIntent().getStringExtra("title"));
        assertEquals(CENTER, shadowOf(web(page.get())).getLastLoadedUrl());
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, page.get().getRequestedOrientation());
        // A loading dialog is shown as the page opens and stays up until the chrome client reports
        // progress; 80 is enough to hide it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(web(page.get())).getWebChromeClient().onProgressChanged(web(page.get()), 80);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theCentreLinksFollowTheirFlags() throws Exception {
        // The links are fetched before the page opens, so the tapped URLs are exactly those the
        // server put in the page.
        List<String> links = links(CENTER);
        ActivityController<WebViewActivity> controller = open(CENTER, null);
        WebViewActivity page = controller.get();

        // The first link must open a second WebViewActivity rather than load in place; it must
        // carry pagestyle 1, and its url extra must not contain "sq_new".
        assertTrue(click(page, links.get(0)));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("pagestyle", -1));
        assertFalse(next.getStringExtra("url").contains("sq_new"));

        // The third link loads in the same WebView, turns the page to landscape and starts no
        // activity.
        assertTrue(click(page, links.get(2)));
        assertEquals(links.get(2), shadowOf(web(page)).getLastLoadedUrl());
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());
        assertNull(shadowOf(app).getNextStartedActivity());
        // After an in-place load, leaving and coming back keeps the page open.
        controller.pause().resume();
        assertFalse(page.isFinishing());

        // The second link leaves the app through an ACTION_VIEW intent for the pay URL, with no
        // "sq_out" or "backclose" left in its data.
        assertTrue(click(page, links.get(1)));
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertTrue(next.getDataString().startsWith(PAY));
        assertFalse(next.getDataString().contains("sq_out") || next.getDataString().contains("backclose"));
        // Coming back after that outgoing link closes the page; compare the in-place case above,
        // where it stayed open.
        controller.pause().resume();
        assertTrue(page.isFinishing());
    }

    @Test
    public void payLinksGoToTheirAppsAndThePageClosesOnReturn() throws Exception {
        List<String> links = links(PAY);
        ActivityController<WebViewActivity> controller = open(PAY, null);
        // Link 0 of the pay page must go out with the "weixin" scheme and link 1 with "alipays";
        // the return afterwards closes the page.
        assertTrue(click(controller.get(), links.get(0)));
        assertEquals("weixin", shadowOf(app).getNextStartedActivity().getData().getScheme());
        assertTrue(click(controller.get(), links.get(1)));
        assertEquals("alipays", shadowOf(app).getNextStartedActivity().getData().getScheme());
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void withoutWeChatThePayPageClosesAndWithoutAlipayItStays() {
        // With activity checking on, starting an intent that no installed activity resolves fails,
        // so neither pay scheme has an app here.
        shadowOf(app).checkActivities(true);
        WebViewActivity page = open(PAY, null).get();
        // For the "alipays" scheme with no app, the link still counts as handled and the page
        // stays open.
        assertTrue(click(page, "alipays://platformapi/startapp?order=1"));
        assertFalse(page.isFinishing());
        // The "weixin" scheme with no app instead shows a toast and closes the page.
        assertTrue(click(page, "weixin://wap/pay?order=1"));
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }

    @Test
    public void backGoesBackThenCloses() {
        WebViewActivity page = open(CENTER, null).get();
        ShadowWebView web = shadowOf(web(page));
        // Two history entries make the first back press a goBack; after it the shadow history can
        // no longer go back, so the second press closes the page and destroys the WebView.
        web.pushEntryToHistory(CENTER);
        web.pushEntryToHistory(PAY);
        page.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
        assertTrue(web.wasDestroyCalled());
    }

    @Test
    public void aForcedPageStaysUntilThePageSaysAdult() throws Exception {
        Bundle extras = new Bundle();
        // isForce keeps the page open against both the page's close call and the back key until
        // the page reports an adult user.
        extras.putBoolean("isForce", true);
        WebViewActivity page = open(CENTER, extras).get();
        // sdkCloseBox runs off the main thread, so its refusal toast is posted; idling the main
        // looper shows it.
        Thread bridge = new Thread(() -> js(page, "sdkCloseBox", "{}"));
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请先完成实名认证", ShadowToast.getTextOfLatestToast());
        // Back is refused as well, giving a second toast, two in total.
        page.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        // "0" leaves the force in place; only "1" lifts it, after which the same close call
        // finishes the page.
        js(page, "sdkSyncAdult", "{\"adult\":\"0\"}");
        assertTrue(page.isForce());
        assertFalse(page.isFinishing());
        js(page, "sdkSyncAdult", "{\"adult\":\"1\"}");
        js(page, "sdkCloseBox", "{}");
        assertTrue(page.isFinishing());
    }

    @Test
    public void reloadAndClearCacheFromTheBridgeThreadRunOnTheUiThread() throws Exception {
        WebViewActivity page = open(CENTER, null).get();
        // Both calls come from a background thread; the activity posts the WebView work, so
        // nothing reaches the WebView until the main looper runs.
        Thread bridge = new Thread(() -> {
            js(page, "sdkClearWeb", "{}");
            js(page, "sdkReload", "{}");
        });
        bridge.start();
        bridge.join();
        assertEquals(0, shadowOf(web(page)).getReloadInvocations()); // a WebView takes calls on its own thread only
        // Idling runs the posted reload and cache clear, once each.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(web(page)).getReloadInvocations());
        assertTrue(shadowOf(web(page)).wasClearCacheCalled());
    }

    @Test
    public void toastAndCopy() {
        WebViewActivity page = open(CENTER, null).get();
        // A call without "msg" shows no toast at all.
        js(page, "sdkToast", "{}");
        assertEquals(0, ShadowToast.shownToastCount());
        js(page, "sdkToast", "{\"msg\":\"领取成功\"}");
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast());
        // The text is trimmed before it goes to the clipboard, so " GIFT-2024 " is copied as
        // "GIFT-2024".
        js(page, "sdkCopy", "{\"msg\":\" GIFT-2024 \"}");
        assertEquals("GIFT-2024", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRefererGoesWithThePayPageLinksOnly() {
        WebViewActivity pay = open(PAY, null).get();
        // The first call stores the referer; the second, without one, must leave it as it is,
        // since the later load still carries CENTER.
        js(pay, "sdkSetReferer", "{\"referer\":\"https://game.sdkvendor.example/center.html\"}");
        js(pay, "sdkSetReferer", "{}");
        // A link back to the pay host is loaded with the stored value as its Referer header.
        click(pay, "https://h5.sdkvendor.example/sdk_pay.html?step=check&order=1");
        assertEquals(CENTER, shadowOf(web(pay)).getLastAdditionalHttpHeaders().get("Referer"));

        WebViewActivity center = open(CENTER, null).get();
        // On the centre page a link loads with no extra headers at all.
        click(center, CENTER + "?tab=gift");
        assertEquals(CENTER + "?tab=gift", shadowOf(web(center)).getLastLoadedUrl());
        assertNull(shadowOf(web(center)).getLastAdditionalHttpHeaders());
    }

    @Test
    public void tokenAndAccountsAreStoredAndReadBack() throws Exception {
        // The appid is set on the singleton before the page opens, and the bridge answers echo it
        // as game_id.
        UserInformation.getInstance().setAppid("1001");
        WebViewActivity page = open(CENTER, null).get();
        js(page, "sdkSyncToken", "{\"token\":\"pst-1\"}");
        // The token in this account sync replaces the earlier "pst-1".
        js(page, "sdkSyncAccount", "{\"token\":\"pst-2\",\"account\":\"alice\",\"pwd\":\"a1\"}");
        js(page, "sdkSyncAccount", "{\"account\":\"bob\",\"pwd\":\"b1\"}");
        // Saving an account name already in the list replaces its entry rather than adding one.
        // After alice, bob, alice the list holds two entries: alice with "a2" first, bob second.
        // login_account is the last account saved.
        js(page, "sdkSyncAccount", "{\"account\":\"alice\",\"pwd\":\"a2\"}");
        JSONObject info = new JSONObject(js(page, "sdkGetTokeninfo", "{}"));
        assertEquals("pst-2", info.getString("user_token"));
        assertEquals("alice", info.getString("login_account"));
        assertEquals("1001", info.getString("game_id"));
        // The account list is kept as a JSON array string under "account_list" in the "sq_h5_sdk"
        // preferences.
        JSONArray accounts = new JSONArray(app.getSharedPreferences("sq_h5_sdk", 0).getString("account_list", ""));
        assertEquals(2, accounts.length());
        assertEquals("a2", accounts.getJSONObject(0).getString("pwd"));
        assertEquals("bob", accounts.getJSONObject(1).getString("account"));
    }

    @Test
    public void changeAccountLogsOutTellsTheGameAndCloses() throws Exception {
        int[] told = {-1};
        // The game's callback in slot 6 records the code it is told.
        CallbackManager.getInstance().setCallback(6, (code, msg) -> told[0] = code);
        WebViewActivity page = open(CENTER, null).get();
        js(page, "sdkSyncToken", "{\"token\":\"pst-1\"}");
        // Changing account tells the game code 0, clears the stored token to an empty string and
        // closes the page.
        js(page, "sdkChangeAccount", "{}");
        assertEquals(0, told[0]);
        assertEquals("", new JSONObject(js(page, "sdkGetTokeninfo", "{}")).getString("user_token"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void appAndDeviceInfo() throws Exception {
        UserInformation.getInstance().setAppid("1001");
        WebViewActivity page = open(CENTER, null).get();
        JSONObject appInfo = new JSONObject(js(page, "sdkGetAppInfo", "{}"));
        assertEquals("1001", appInfo.getString("game_id"));
        assertEquals("android", appInfo.getString("os"));
        // getDeviceInfo reports the device model as Build.MODEL.
        assertEquals(Build.MODEL, new JSONObject(js(page, "getDeviceInfo", "{}")).getString("model"));
    }

    @Test
    public void openAppStartsAnInstalledAppOnly() {
        // Registers one activity with a MAIN/LAUNCHER filter, so a launch intent resolves for
        // "com.example.tool" only.
        ComponentName main = new ComponentName("com.example.tool", "com.example.tool.Main");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        WebViewActivity page = open(CENTER, null).get();
        // A package with no launcher activity starts nothing.
        js(page, "sdkOpenApp", "{\"app\":\"com.example.missing\"}");
        assertNull(shadowOf(app).getNextStartedActivity());
        js(page, "sdkOpenApp", "{\"app\":\"com.example.tool\"}");
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void clearWebAndReload() {
        WebViewActivity page = open(CENTER, null).get();
        // Called on the main thread, both take effect at once; the cache clear includes disk
        // files.
        js(page, "sdkClearWeb", "{}");
        js(page, "sdkReload", "{}");
        assertTrue(shadowOf(web(page)).didClearCacheIncludeDiskFiles());
        assertEquals(1, shadowOf(web(page)).getReloadInvocations());
    }

    @Test
    public void logSettingOpensTheLogFromItsLevel() {
        WebViewActivity page = open(CENTER, null).get();
        // With logging opened at level 4, opening the pay page writes exactly one line under the
        // "SQH5SDK" tag.
        js(page, "sdkLogSetting", "{\"open\":1,\"level\":4}");
        open(PAY, null);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SQH5SDK");
        assertEquals(1, logs.size());
        assertEquals("go pay url", logs.get(0).msg);
        // Closing the log and clearing earlier entries means the second pay-page open must log
        // nothing.
        js(page, "sdkLogSetting", "{\"open\":0}");
        ShadowLog.clear();
        open(PAY, null);
        assertTrue(ShadowLog.getLogsForTag("SQH5SDK").isEmpty());
    }
}
