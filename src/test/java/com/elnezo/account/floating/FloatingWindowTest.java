/*
 * Tests the floating ball that the SDK adds through the game activity's WindowManager, and the
 * FloatingActivity pages it opens, driven through Game2345SDK and UserClient. signIn registers a
 * user and signs in through SigninActivity, while open builds FloatingActivity directly with a
 * "type" extra and stores it in `centre`, which page reads. windows lists the views held by the
 * shadow window manager, where the ball and the event tips are found. idleFor moves the main
 * looper's clock forward to fire countdowns and delayed page changes, and request and fetch decode
 * and load the URLs given to web views.
 */
package com.elnezo.account.floating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.drareria.pay.PayJSObject;
import com.drareria.user.UserClient;
import com.elnezo.account.SigninActivity;
import com.elnezo.account.model.Account;
import com.elnezo.util.Game2345SDK;
import com.elnezo.util.Utils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import server.AccountApi;
import server.Exchange;
import server.FloatApi;
import support.Wait;

/** The floating ball over the game and the account centre it opens, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest {

    private static final String GAME = "float-game";
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity game;
    private FloatingActivity centre;
    /**
     * The controller is kept so a test can destroy the centre it opened.
     */
    private ActivityController<FloatingActivity> shownCentre;

    @Before
    public void setUp() {
        Wait.server();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Builds the next activity the SDK started, after checking its class. */
    private <T extends Activity> T started(Class<T> type) {
        Intent[] next = new Intent[1];
        Wait.until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        // Unlike the account tests, the built activity is only returned; callers keep it
        // themselves.
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /** Signs a new user in through the sign-in dialog, as the game does; a user without a phone skips binding one. */
    private AccountApi.User signIn(String name, String phone) {
        // Every user signs in with the password "secret1".
        AccountApi.User user = AccountApi.register(name, "secret1");
        // The phone is set before signing in; an empty string sends the flow to the bind-phone
        // page, and null would fail at phone.isEmpty.
        user.phone = phone;
        Boolean[] done = new Boolean[1];
        // A fresh UserClient each time; the callback only keeps the success flag.
        new UserClient().signIn(game, (ok, signedIn) -> done[0] = ok, GAME);
        FragmentActivity signin = started(SigninActivity.class);
        Fragment dialog = signin.getSupportFragmentManager().findFragmentByTag("dialog");
        View form = shown(dialog.getChildFragmentManager(), "signin");
        ((TextView) find(form, "et_username")).setText(name);
        ((TextView) find(form, "et_password")).setText("secret1");
        find(form, "tv_signin").performClick();
        if (phone.isEmpty()) {
            shown(dialog.getChildFragmentManager(), "changebindphone");
            // The bind-phone page is closed with the dialog's close button so the sign-in finishes
            // without a phone.
            find(dialog.getView(), "ib_closebutton2").performClick();
        }
        Wait.until(() -> done[0] != null);
        assertTrue(done[0]);
        return user;
    }

    private View find(View root, String id) {
        return root.findViewById(Utils.getId(app, id));
    }

    private String text(View root, String id) {
        return ((TextView) find(root, id)).getText().toString();
    }

    /** The view of the page shown under that tag. */
    private View shown(FragmentManager manager, String tag) {
        Fragment[] page = new Fragment[1];
        // A page that exists but is hidden does not count, so this waits through page swaps.
        Wait.until(() -> (page[0] = manager.findFragmentByTag(tag)) != null && page[0].getView() != null && !page[0].isHidden());
        return page[0].getView();
    }

    private View page(String tag) {
        return shown(centre.getSupportFragmentManager(), tag);
    }

    private View open(String type) {
        // The "type" extra picks the first page; the tests pass the same labels that the ball menu
        // puts on its intent.
        shownCentre = Robolectric.buildActivity(FloatingActivity.class, new Intent(app, FloatingActivity.class).putExtra("type", type)).setup();
        centre = shownCentre.get();
        // The decor view covers the whole window, so find can reach any page in it.
        return centre.getWindow().getDecorView();
    }

    private void idleFor(int seconds) {
        // Advances the paused main looper's clock by that many seconds, running any tasks posted
        // with delays inside that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The windows the activity's WindowManager holds now. */
    private List<View> windows() {
        // getViews lists the views added to this WindowManager, which is where the ball and the
        // tip windows live.
        return ((ShadowWindowManagerImpl) Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Returns null when no FloatView is added, which the tests use to check that the ball is gone.
     */
    private FloatView ball() {
        for (View view : windows()) {
            if (view instanceof FloatView) return (FloatView) view;
        }
        return null;
    }

    private void drag(View view, float fromX, float toX) {
        // One press, one move and one release at the same height, 10 ms apart; the ball is dropped
        // where the move ended.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    /** The page the web view was given, fetched as the web view would. */
    private String fetch(String url) throws Exception {
        // Loads the URL with java.net in the test JVM, as the web view would, and reads the whole
        // body as UTF-8.
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The request of the URL's data payload. */
    private JsonObject request(String url) throws Exception {
        // The pattern swaps the whole URL for the value of its data parameter, which is then
        // URL-decoded: "...&data=ab%3D" gives "ab=". A URL without that parameter is left whole.
        String data = URLDecoder.decode(url.replaceAll(".*[?&]data=([^&]*).*", "$1"), "UTF-8");
        return Exchange.decode(data).getAsJsonObject("request");
    }

    @Test
    public void ballShowsOnceSignedInAndItsMenuClosesItself() {
        Game2345SDK.showFloat(game);
        // Before anyone signs in, showFloat adds no ball.
        assertNull(ball());
        signIn("ball_amy", "13700000001");
        Game2345SDK.showFloat(game);
        FloatView ball = ball();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ball.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, params.type);
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, params.width);
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, params.height);
        int passThrough = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // Only the two pass-through flags are compared, so touches outside the ball still reach
        // the game whatever other flags are set.
        assertEquals(passThrough, params.flags & passThrough);

        ball.performClick();
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        assertEquals(View.VISIBLE, find(menu.getContentView(), "redview").getVisibility());
        // The menu closes by itself; the wait fails if it never does.
        Wait.until(() -> !menu.isShowing());

        ball.performClick();
        find(shadowOf(app).getLatestPopupWindow().getContentView(), "event").performClick();
        Intent event = shadowOf(app).getNextStartedActivity();
        assertEquals(FloatingActivity.class.getName(), event.getComponent().getClassName());
        assertEquals("活动", event.getStringExtra("type"));
        ball.performClick();
        PopupWindow second = shadowOf(app).getLatestPopupWindow();
        // Once the event page has been opened from the menu, the red dot is gone from the next
        // menu.
        assertEquals(View.GONE, find(second.getContentView(), "redview").getVisibility());

        int width = app.getResources().getDisplayMetrics().widthPixels;
        drag(ball, 10, width - 10);
        assertFalse(second.isShowing());
        // `params` is the object the ball holds, so it shows where the drag left the ball: dropped
        // 10 px from the right edge, it stays in the right half.
        assertTrue(params.x > width / 2);
        Game2345SDK.onPause(game);
        // Pausing the game removes the ball, and resuming puts it back at the same side.
        assertNull(ball());
        Game2345SDK.onResume(game);
        assertTrue(((WindowManager.LayoutParams) ball().getLayoutParams()).x > width / 2);
        Game2345SDK.removeFloat(game);
        assertNull(ball());
        // After removeFloat, a later resume does not bring the ball back.
        Game2345SDK.onResume(game);
        Game2345SDK.onPause(game);
        assertNull(ball());
    }

    @Test
    public void personalCentreShowsTheUserAndBindsThenChangesThePhone() {
        AccountApi.User bob = signIn("tel_bob", "");
        bob.coins = 250000;
        Game2345SDK.showFloat(game);
        ball().performClick();
        find(shadowOf(app).getLatestPopupWindow().getContentView(), "center").performClick();
        centre = started(FloatingActivity.class);
        View me = page(FloatingActivity.privateFragmentTag);
        assertEquals("tel_bob", text(me, "tv_2345title"));
        // 250000 coins are expected as "25.0" with the ten-thousand unit, that is 250000 / 10000;
        // the wait covers the server's answer.
        Wait.until(() -> "25.0万".equals(text(me, "tv_zhangyubi")));
        assertEquals("立即绑定", text(me, "tv_hasPhone"));
        // The game pausing, which removes the ball, must leave the open centre working.
        Game2345SDK.onPause(game);

        find(me, "rl_phone_number").performClick();
        View tel = page(FloatingActivity.bindTelFragmentTag);
        ((TextView) find(tel, "et_tel")).setText("13700000002");
        find(tel, "tv_send_code").performClick();
        Wait.until(() -> AccountApi.lastSms("13700000002") != null);
        ((TextView) find(tel, "et_code")).setText(AccountApi.lastSms("13700000002"));
        find(tel, "tv_next_step").performClick();
        // Binding the phone also updates the personal page behind, which is checked through the
        // view `me` found earlier.
        Wait.until(() -> "13700000002".equals(text(me, "tv_hasPhone")));
        assertEquals("13700000002", bob.phone);
        find(tel, "btn_back").performClick();
        page(FloatingActivity.privateFragmentTag);

        find(me, "rl_phone_number").performClick();
        page(FloatingActivity.bindTelFragmentTag);
        // A bound number is masked with its first three and last four digits kept: 13700000002
        // becomes 137****0002.
        assertEquals("137****0002", text(tel, "tv_bind_tel"));
        find(tel, "tv_send_code").performClick();
        Wait.until(() -> !find(tel, "tv_send_code").isEnabled());
        // The code sent to the old number is read before a wrong code is tried, so the retry can
        // use it.
        String oldCode = AccountApi.lastSms("13700000002");
        ((TextView) find(tel, "et_code")).setText("000000");
        find(tel, "tv_next_step").performClick();
        Wait.until(() -> "验证码错误".equals(text(tel, "tv_error_hint")));
        ((TextView) find(tel, "et_code")).setText(oldCode);
        find(tel, "tv_next_step").performClick();
        Wait.until(() -> find(tel, "ll_edit_tel").getVisibility() == View.VISIBLE);
        idleFor(1);
        // After the old number is checked, one second of looper time is enough for the send button
        // to work again for the new number.
        assertTrue(find(tel, "tv_send_code").isEnabled());
        ((TextView) find(tel, "et_tel")).setText("13700000003");
        find(tel, "tv_send_code").performClick();
        Wait.until(() -> AccountApi.lastSms("13700000003") != null);
        ((TextView) find(tel, "et_code")).setText(AccountApi.lastSms("13700000003"));
        find(tel, "tv_next_step").performClick();
        Wait.until(() -> app.getString(Utils.getString(app, "success_edit_tel")).equals(text(tel, "bind_success_tip")));
        assertEquals("13700000003", bob.phone);
        // Three seconds after the change, the centre has returned to the personal page with the
        // new number.
        idleFor(3);
        assertEquals("13700000003", text(page(FloatingActivity.privateFragmentTag), "tv_hasPhone"));
    }

    @Test
    public void bindPhonePageKeepsTheCheckedCodeAndStopsItsCountdownsWhenLeft() {
        AccountApi.User ivy = signIn("tel_ivy", "13700000011");
        open("个人中心");
        // The bind page is opened by a direct call rather than a tap on the personal page.
        centre.gotoBindPhone();
        View tel = page(FloatingActivity.bindTelFragmentTag);
        find(tel, "tv_send_code").performClick();
        Wait.until(() -> AccountApi.lastSms("13700000011") != null);
        ((TextView) find(tel, "et_code")).setText(AccountApi.lastSms("13700000011"));
        find(tel, "tv_next_step").performClick();
        Wait.until(() -> find(tel, "ll_edit_tel").getVisibility() == View.VISIBLE);
        idleFor(1);
        find(tel, "tv_next_step").performClick();
        // Once the old number is verified, going on with no new code shows the missing-code error.
        assertEquals("请输入验证码", text(tel, "tv_error_hint"));
        ((TextView) find(tel, "et_tel")).setText("13700000012");
        find(tel, "tv_send_code").performClick();
        Wait.until(() -> AccountApi.lastSms("13700000012") != null);
        ((TextView) find(tel, "et_code")).setText(AccountApi.lastSms("13700000012"));
        find(tel, "tv_next_step").performClick();
        Wait.until(() -> find(tel, "bind_success_layout").getVisibility() == View.VISIBLE);
        assertEquals("13700000012", ivy.phone);
        centre.onBackPressed();
        page(FloatingActivity.privateFragmentTag);
        idleFor(3);
        // Going back from the success page and idling three seconds must not close the centre.
        assertFalse(centre.isFinishing());

        find(page(FloatingActivity.privateFragmentTag), "rl_phone_number").performClick();
        find(page(FloatingActivity.bindTelFragmentTag), "tv_send_code").performClick();
        // Waits on the view found before, so the bind page must come back with that same view.
        Wait.until(() -> !find(tel, "tv_send_code").isEnabled());
        shownCentre.destroy();
        // Idles past the send countdown after the activity is destroyed; the test passes only if
        // nothing the countdown posted throws.
        idleFor(61);
    }

    @Test
    public void changePasswordChecksTheFormAndRefusesAWrongOldPassword() {
        AccountApi.User cat = signIn("pw_cat", "13700000004");
        View me = open("个人中心");
        find(me, "rl_showpassword").performClick();
        View form = page(FloatingActivity.changePasswordFragmentTag);
        View submit = find(form, "tv_submit_password");
        ((TextView) find(form, "tv_old_password")).setText("secret1");
        ((TextView) find(form, "tv_password")).setText("newpass1");
        // The submit button is enabled only once all three fields hold text.
        assertFalse(submit.isEnabled());
        ((TextView) find(form, "tv_password_again")).setText("newpass2");
        assertTrue(submit.isEnabled());
        submit.performClick();
        // Mismatched new passwords are refused on the screen with a toast, before the server is
        // asked.
        assertEquals("两次新密码不一致", ShadowToast.getTextOfLatestToast());
        ((TextView) find(form, "tv_old_password")).setText("wrong1");
        ((TextView) find(form, "tv_password_again")).setText("newpass1");
        submit.performClick();
        Wait.until(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong old password leaves the stored hash unchanged.
        assertEquals(AccountApi.md5("secret1"), cat.passwordMd5);
        ((TextView) find(form, "tv_old_password")).setText("secret1");
        submit.performClick();
        Wait.until(() -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(AccountApi.md5("newpass1"), cat.passwordMd5);
        page(FloatingActivity.privateFragmentTag);
        // After success the centre returns to the personal page and the form is cleared.
        assertEquals("", text(form, "tv_old_password"));

        Activity portrait = Robolectric.buildActivity(ChangePasswordPortraitActivity.class).setup().get();
        View root = portrait.getWindow().getDecorView();
        ((TextView) find(root, "tv_old_password")).setText("newpass1");
        ((TextView) find(root, "tv_password")).setText("newpass2");
        ((TextView) find(root, "tv_password_again")).setText("newpass2");
        find(root, "tv_submit_password").performClick();
        Wait.until(portrait::isFinishing);
        assertEquals(AccountApi.md5("newpass2"), cat.passwordMd5);
        // Changing the password in the portrait activity finishes it and leaves the local account
        // signed in.
        assertTrue(Account.getExistedInstance().isLocalExisted(app));
    }

    @Test
    public void personalCentreOpensCustomerServiceAndRechargeThenSwitchesAccount() {
        AccountApi.User dan = signIn("svc_dan", "13700000005");
        View me = open("个人中心");
        find(me, "rl_customer").performClick();
        WebView service = (WebView) find(page(FloatingActivity.customerServiceFragmentTag), "web");
        assertEquals("http://assistant.example/index.php?c=pay&d=kefuS", shadowOf(service).getLastLoadedUrl());
        Object bridge = shadowOf(service).getJavascriptInterface("bindPhone");
        try {
            Method back = bridge.getClass().getMethod("returnToUserCenter");
            // setAccessible lets the reflective call through even if the bridge class is not
            // public.
            back.setAccessible(true);
            back.invoke(bridge);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Calling returnToUserCenter on the bridge brings back the personal page.
        page(FloatingActivity.privateFragmentTag);

        find(me, "rl_pay").performClick();
        WebView pay = (WebView) find(page(FloatingActivity.payFragmentTag), "web");
        // The pay URL carries the screen type, the SDK version 35 and the device's SDK level.
        assertEquals("https://pay.example/index.php?c=pay&d=buyCoin&screenType=s&sdkver=35&sysver=" + Build.VERSION.SDK_INT,
                shadowOf(pay).getLastLoadedUrl());
        // The "pay" bridge hands the page JSON with the signed-in user and the game id.
        JsonObject info = JsonParser.parseString(((PayJSObject) shadowOf(pay).getJavascriptInterface("pay")).getInfoForbuyCoin()).getAsJsonObject();
        assertEquals(dan.uid, info.get("userId").getAsString());
        assertEquals("svc_dan", info.get("userName").getAsString());
        assertEquals(GAME, info.get("gameId").getAsString());
        shadowOf(pay).getWebViewClient().onReceivedError(pay, -2, "net::ERR_CONNECTION_REFUSED", shadowOf(pay).getLastLoadedUrl());
        // idleFor(0) runs the tasks already posted to the main looper without moving its clock.
        idleFor(0);
        assertEquals(View.VISIBLE, find(page(FloatingActivity.payFragmentTag), "no_data").getVisibility());
        centre.onBackPressed();
        page(FloatingActivity.privateFragmentTag);
        idleFor(0);
        // Going back from the pay page removes that fragment, once the looper has run.
        assertNull(centre.getSupportFragmentManager().findFragmentByTag(FloatingActivity.payFragmentTag));

        Boolean[] out = new Boolean[2];
        UserClient client = new UserClient();
        client.registSignoutCallbackListener(ok -> {
            out[0] = ok;
            // Signs in again from inside the sign-out callback, as a game switching accounts
            // would; that answer lands in out[1].
            client.signIn(game, (signin, user) -> out[1] = signin, GAME);
        });
        find(me, "tv_switch").performClick();
        assertTrue(centre.isFinishing());
        assertTrue(out[0]);
        assertFalse(Account.getExistedInstance().isLocalExisted(app));
        // Closing the sign-in screen without signing in answers false.
        started(SigninActivity.class).finish();
        Wait.until(() -> out[1] != null);
        assertFalse(out[1]);
    }

    @Test
    public void switchAccountSignsOutWhenTheGameListensForNoSignOut() {
        signIn("switch_eli", "13700000006");
        // With no sign-out listener registered, switching accounts must still sign out and close
        // the centre.
        new UserClient().registSignoutCallbackListener(null);
        View me = open("个人中心");
        find(me, "tv_switch").performClick();
        assertTrue(centre.isFinishing());
        assertFalse(Account.getExistedInstance().isLocalExisted(app));
    }

    @Test
    public void customerServicePageGoesBackOnTheMainThreadWhenItsButtonIsTappedTwice() throws Exception {
        signIn("svc_joy", "13700000013");
        find(open("个人中心"), "rl_customer").performClick();
        Object bridge = shadowOf((WebView) find(page(FloatingActivity.customerServiceFragmentTag), "web")).getJavascriptInterface("bindPhone");
        Method back = bridge.getClass().getMethod("returnToUserCenter");
        back.setAccessible(true);
        Throwable[] failed = new Throwable[1];
        // Web page scripts call the bridge off the main thread, so this thread calls it twice in a
        // row; neither call may throw.
        Thread script = new Thread(() -> {
            try {
                back.invoke(bridge);
                back.invoke(bridge);
            } catch (Exception e) {
                failed[0] = e;
            }
        });
        script.start();
        script.join();
        assertNull(failed[0]);
        idleFor(0);
        // Once the posted work runs on the main thread, the centre finishes.
        assertTrue(centre.isFinishing());
    }

    @Test
    public void giftListLoadsAndAClaimShowsTheCodeToCopy() throws Exception {
        open("礼包");
        // Before anyone signs in, the gift page shows its no-data view.
        Wait.until(() -> find(page(FloatingActivity.giftFragmentTag), "no_data").getVisibility() == View.VISIBLE);
        centre.finish();
        AccountApi.User eve = signIn("gift_eve", "");
        open("礼包");
        ListView list = (ListView) find(page(FloatingActivity.giftFragmentTag), "lv_gift");
        Wait.until(() -> list.getChildCount() > 0);
        View row = list.getChildAt(0);
        assertEquals("抢礼包", text(row, "gift_get"));
        find(row, "gift_get").performClick();
        Dialog[] dialog = new Dialog[1];
        Wait.until(() -> (dialog[0] = ShadowDialog.getLatestDialog()) != null && dialog[0].isShowing());
        // A user without a phone is asked to bind one; tv_binding opens the bind page and closes
        // the prompt.
        find(dialog[0].getWindow().getDecorView(), "tv_binding").performClick();
        page(FloatingActivity.bindTelFragmentTag);
        assertFalse(dialog[0].isShowing());

        // Setting the phone on the server record lets the next claim go through without binding in
        // the app.
        eve.phone = "13700000006";
        ((RadioButton) find(centre.getWindow().getDecorView(), "rb_gift")).setChecked(true);
        page(FloatingActivity.giftFragmentTag);
        // Half a second of wall-clock time passes before each tap on a claim button, so the taps
        // are not back to back.
        Thread.sleep(500);
        find(row, "gift_get").performClick();
        // Waits for a dialog other than the bind prompt, which is the one holding the claimed
        // code.
        Wait.until(() -> ShadowDialog.getLatestDialog() != dialog[0]);
        View success = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String code = text(success, "gift_code");
        assertTrue(code.startsWith("GP"));
        find(success, "copy").performClick();
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        // Copying puts exactly the shown code on the clipboard.
        assertEquals(code, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        Wait.until(() -> "复制礼包码".equals(text(row, "gift_get")));

        Thread.sleep(500);
        find(list.getChildAt(1), "gift_get").performClick();
        View market = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(market, "tv_downloading").performClick();
        // The first tap on the second gift offers the market app, and downloading it starts an
        // activity for the APK URL.
        assertEquals("http://downloads.example/market/market_sdk_gift_ad.apk", shadowOf(app).getNextStartedActivity().getDataString());
        Thread.sleep(500);
        find(list.getChildAt(1), "gift_get").performClick();
        // The second tap on that gift shows the claimed code.
        Wait.until(() -> ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(Utils.getId(app, "gift_code")) != null);

        FragmentManager manager = centre.getSupportFragmentManager();
        Fragment gifts = manager.findFragmentByTag(FloatingActivity.giftFragmentTag);
        manager.beginTransaction().detach(gifts).commitNow();
        // Detaching and attaching recreate the fragment's view, so the list is found afresh and
        // must fill again.
        manager.beginTransaction().attach(gifts).commitNow();
        ListView again = (ListView) find(page(FloatingActivity.giftFragmentTag), "lv_gift");
        Wait.until(() -> again.getChildCount() > 0);
    }

    @Test
    public void eventAndVoucherPagesLoadWithTheUsersData() throws Exception {
        AccountApi.User fay = signIn("page_fay", "13700000007");
        // The coupon is given on the server side before the voucher page loads.
        FloatApi.giveCoupon(fay, "5元代金券（满50元可用）");
        open("活动");
        WebView events = (WebView) find(page(FloatingActivity.eventFragmentTag), "web");
        String url = shadowOf(events).getLastLoadedUrl();
        assertTrue(url.startsWith("https://assistant.example/index.php?c=apiGameSdk&d=getPayActivityList&data="));
        // The event page's data parameter decodes to a request holding the user's uid.
        assertEquals(fay.uid, request(url).get("uid").getAsString());
        assertTrue(fetch(url).contains("page_fay，正在进行的活动"));

        ((RadioButton) find(centre.getWindow().getDecorView(), "rb_pay")).setChecked(true);
        WebView vouchers = (WebView) find(page(FloatingActivity.voucherFragmentTag), "web");
        url = shadowOf(vouchers).getLastLoadedUrl();
        assertTrue(url.startsWith("https://pay.example/index.php?c=apiGameSdk&d=getCouponList&data="));
        // The voucher request carries screen 1.
        assertEquals(1, request(url).get("screen").getAsInt());
        assertTrue(fetch(url).contains("5元代金券（满50元可用）"));
        assertTrue(shadowOf(vouchers).getJavascriptInterface("pay") instanceof PayJSObject);
        find(page(FloatingActivity.voucherFragmentTag), "no_data_retry").performClick();
        // Splitting on "&data=" and subtracting one counts the parameter: "a&data=x" gives two
        // parts, so one parameter; a retry must not append a second.
        assertEquals(1, shadowOf(vouchers).getLastLoadedUrl().split("&data=").length - 1);
        centre.onBackPressed();
        // Going back from the first page closes the centre.
        assertTrue(centre.isFinishing());
    }

    @Test
    public void eventTipShowsThreeTimesADayAndTheEventPageOnce() throws Exception {
        signIn("tip_gus", "13700000008");
        List<String> tips = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            // Each round sets new event content, so the collected titles show which rounds showed
            // a tip.
            EventDialogManager.eventContent = "新活动" + i;
            Game2345SDK.showFloat(game);
            idleFor(2);
            for (View view : windows()) {
                if (find(view, "tv_notice_title") != null) tips.add(text(view, "tv_notice_title"));
                // Only the first round's tip is tapped, which starts the event page in the centre.
                if (find(view, "btn_notice") != null && i == 1) find(view, "btn_notice").performClick();
            }
            // Five more seconds let the tip go away before the next round.
            idleFor(5);
        }
        // Four rounds give only three tips, the daily limit.
        assertEquals(List.of("新活动1", "新活动2", "新活动3"), tips);
        Intent events = shadowOf(app).getNextStartedActivity();
        assertEquals("活动", events.getStringExtra("type"));
        // The intent from the tip must carry FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, events.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        Game2345SDK.onPause(game);

        Game2345SDK.showEventdialog(game, GAME);
        EventActivity page = started(EventActivity.class);
        WebView web = (WebView) find(page.getWindow().getDecorView(), "wv_event");
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(fetch(url).contains("<title>充值返利</title>"));
        Object active = shadowOf(web).getJavascriptInterface("active");
        // The "active" bridge's setTitle is called as the page's script would, and the title shows
        // once the main looper runs.
        Method setTitle = active.getClass().getMethod("setTitle", String.class);
        setTitle.setAccessible(true);
        setTitle.invoke(active, "充值返利");
        idleFor(0);
        assertEquals("充值返利", text(page.getWindow().getDecorView(), "tv_title"));
        find(page.getWindow().getDecorView(), "iv_close").performClick();
        assertTrue(page.isFinishing());

        Game2345SDK.showEventdialog(game, GAME);
        // Waits 1.5 s of wall-clock time, then expects the second showEventdialog to have started
        // nothing.
        long end = System.currentTimeMillis() + 1500;
        Wait.until(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(app).getNextStartedActivity());
        // The event-dialog setting is left at "0" after the page has been shown once.
        assertEquals("0", Account.getExistedInstance().getUserInfo(Account.INFOKEY_EVENTDIALOG, app));
    }
}
