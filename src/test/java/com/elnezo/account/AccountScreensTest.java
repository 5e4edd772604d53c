/*
 * Drives the account SDK through UserClient the way a game would, under Robolectric, and checks
 * both the screens and the records kept by AccountApi. Each test starts a UserClient call, then
 * `started` turns the next Intent the SDK fired into a built activity and stores it in `screen`.
 * The lookup helpers `shown`, `view`, `text`, `type` and `submit` all search `screen`, so
 * `started` must run before any of them. The SDK's callbacks write into `signedIn`, `user` and
 * `changed`, and tests poll those fields with Wait.until because the answers arrive
 * asynchronously.
 */
package com.elnezo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.drareria.user.ChangeCallback;
import com.drareria.user.User;
import com.drareria.user.UserClient;
import com.elnezo.account.floating.FloatingActivity;
import com.elnezo.account.model.Account;
import com.elnezo.util.Utils;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.AccountApi;
import support.Wait;

/** The account screens, driven from UserClient as a game calls it, against the stand-in passport. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Game id passed to every UserClient call; collectGameDataPostsTheRoleData expects it back as
     * the posted gameId.
     */
    private static final String GAME = "account-game";
    private final Application app = RuntimeEnvironment.getApplication();
    private final UserClient client = new UserClient();
    private Activity game;
    private FragmentActivity screen;
    /**
     * Boolean rather than boolean so that null means no answer yet; signIn resets it before each
     * call, so a wait only sees the new callback.
     */
    private Boolean signedIn;
    private User user;
    /**
     * Holds the ChangeCallback code of the last account change, with 0 meaning no answer yet;
     * changeAccount resets it before each call.
     */
    private int changed;

    @Before
    public void setUp() {
        Wait.server();
        // A plain Activity plays the game that hands itself to UserClient; it is built fresh for
        // each test.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Shows the next activity the SDK started, of that class. */
    private <T extends FragmentActivity> T started(Class<T> type) {
        // A one-element array, because the lambda below cannot assign to a local variable.
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started intent
        // is read once; the wait covers SDK code that starts the activity after a delay.
        Wait.until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Checking the class here makes a wrong screen fail at once rather than in a later lookup
        // by tag.
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        // Building from the SDK's own intent passes its extras to the activity; setup runs it
        // through create, start and resume.
        T activity = Robolectric.buildActivity(type, next[0]).setup().get();
        // The last started activity wins, so after started(AuthenticationActivity.class) the
        // helpers search that activity.
        screen = activity;
        return activity;
    }

    private void signIn() {
        signedIn = null;
        // The callback keeps both the success flag and the user it came with; started then waits
        // for the sign-in activity that the call opens.
        client.signIn(game, (signin, signedInUser) -> { signedIn = signin; user = signedInUser; }, GAME);
        started(SigninActivity.class);
    }

    private void changeAccount() {
        changed = 0;
        // The change answer is an int code, compared later against ChangeCallback.CHANGE_SUCCESS
        // or CHANGE_GIVEUP.
        client.changeAccount(game, (code, changedTo) -> { changed = code; user = changedTo; }, GAME);
        started(SigninActivity.class);
    }

    /** The screen shown under that tag: in the sign-in dialog, else in the activity. */
    private Fragment shown(String tag) {
        Fragment[] shown = new Fragment[1];
        Wait.until(() -> {
            Fragment main = screen.getSupportFragmentManager().findFragmentByTag("dialog");
            // When a fragment tagged "dialog" exists, the pages are its children; otherwise they
            // sit directly in the activity's manager.
            shown[0] = (main == null ? screen.getSupportFragmentManager() : main.getChildFragmentManager()).findFragmentByTag(tag);
            // Pages are swapped by hiding, so a page counts as shown only once it has a view and
            // is not hidden; after a tap on tv_tosignup, for example, this waits for "signup" to
            // replace "signin".
            return shown[0] != null && shown[0].getView() != null && !shown[0].isHidden();
        });
        return shown[0];
    }

    private View view(String tag, String id) {
        // Utils.getId resolves the view id from its name at run time; each call waits through
        // shown, so a page that never appears fails the test by timeout.
        return shown(tag).getView().findViewById(Utils.getId(app, id));
    }

    private String text(String tag, String id) {
        return ((TextView) view(tag, id)).getText().toString();
    }

    private void type(String tag, String id, String text) {
        ((TextView) view(tag, id)).setText(text);
    }

    /**
     * Always fills the "signin" page, so callers must be on that page; the click sends both fields
     * at once.
     */
    private void submit(String name, String password) {
        type("signin", "et_username", name);
        type("signin", "et_password", password);
        view("signin", "tv_signin").performClick();
    }

    /**
     * Registers the account and then sets its phone on the returned record, so sign-in does not
     * stop at the bind-phone page, as it does for the phoneless account in
     * bindPhoneFromSignInThenRealName.
     */
    private static AccountApi.User withPhone(String name, String password, String phone) {
        AccountApi.User account = AccountApi.register(name, password);
        account.phone = phone;
        return account;
    }

    @Test
    public void signUpChecksTheNameAndAnswersTheNewUser() {
        AccountApi.register("su_taken", "secret1");
        signIn();
        view("signin", "tv_tosignup").performClick();
        type("signup", "et_username", "su_taken");
        view("signup", "tv_signup").performClick();
        // The service-terms box is still unchecked, so the first sign-up tap is refused with a
        // toast.
        assertEquals("请阅读服务协议", ShadowToast.getTextOfLatestToast());
        ((CheckBox) view("signup", "readcheck")).setChecked(true);
        type("signup", "et_password", "12345");
        view("signup", "tv_signup").performClick();
        // The password "12345" has five characters, which the screen rejects as too short before
        // asking the server.
        assertEquals("您输入的密码位数过短", text("signup", "tv_passworderror"));
        view("signup", "et_password").requestFocus();
        // The taken name "su_taken" is only reported after focus moves to the password field, and
        // the wait covers the server's answer.
        Wait.until(() -> "该用户名已被注册".equals(text("signup", "tv_passworderror")));
        view("signup", "et_username").requestFocus();
        type("signup", "et_username", "su_new");
        type("signup", "et_password", "secret2");
        view("signup", "tv_signup").performClick();
        // The new account has no phone, so sign-up ends on the bind-phone page; the tip is
        // compared with the string resource rather than a literal.
        assertEquals(app.getString(Utils.getString(app, "please_goto_bind_tel")), text("changebindphone", "bindphone_tip1"));
        // The close button belongs to the dialog fragment's own view, not to the child page, which
        // is why dialogView is used.
        dialogView("ib_closebutton2").performClick();
        Wait.until(() -> signedIn != null);
        assertTrue(signedIn);
        assertEquals(AccountApi.user("su_new").uid, user.uId);
        assertEquals("su_new", user.uName);
    }

    /**
     * Assumes a MainDialogFragment tagged "dialog" is present; without one the cast or the getView
     * call throws.
     */
    private View dialogView(String id) {
        return ((MainDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog")).getView()
                .findViewById(Utils.getId(app, id));
    }

    @Test
    public void signInShowsTheScreensCheckThenTheServersMessage() {
        AccountApi.User account = withPhone("si_ann", "secret1", "13800000001");
        signIn();
        view("signin", "tv_signin").performClick();
        // An empty name is caught on the screen itself, so the error is already shown without any
        // wait.
        assertEquals("请输入用户名", text("signin", "tv_passworderror"));
        submit("si_ann", "wrong12");
        // The server's refusal arrives asynchronously as a toast, then the same text is expected
        // in the error field.
        Wait.until(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("用户名或密码错误", text("signin", "tv_passworderror"));
        submit("si_ann", "secret1");
        Wait.until(() -> signedIn != null);
        assertTrue(signedIn);
        assertEquals(account.uid, user.uId);
        assertEquals("si_ann", user.uName);
    }

    @Test
    public void dropDownListsSignedInUsersAndDeletesOne() {
        withPhone("dd_eve", "secret5", "13800000005");
        withPhone("dd_fay", "secret6", "13800000006");
        signIn();
        // Signing eve in and then switching to fay leaves both users remembered, so the third
        // sign-in screen lists two rows.
        submit("dd_eve", "secret5");
        Wait.until(() -> signedIn != null);
        changeAccount();
        submit("dd_fay", "secret6");
        Wait.until(() -> changed == ChangeCallback.CHANGE_SUCCESS);
        changeAccount();
        view("signin", "ib_down").performClick();
        ViewGroup rows = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(2, rows.getChildCount());
        ViewGroup first = (ViewGroup) rows.getChildAt(0);
        // The row order is not fixed, so eve's row is picked by the text of its first child.
        ViewGroup eve = "dd_eve".equals(((TextView) first.getChildAt(0)).getText().toString()) ? first : (ViewGroup) rows.getChildAt(1);
        eve.findViewById(Utils.getId(app, "ib_userdelete")).performClick();
        assertEquals(1, rows.getChildCount());
        // Deleting a row also removes the user's key from the "passwordFile" preferences.
        assertFalse(app.getSharedPreferences("passwordFile", Context.MODE_PRIVATE).contains("dd_eve"));
        ((ViewGroup) rows.getChildAt(0)).getChildAt(0).performClick();
        // Choosing the remaining row fills in the remembered name and password.
        assertEquals("dd_fay", text("signin", "et_username"));
        assertEquals("secret6", text("signin", "et_password"));
        view("signin", "tv_signin").performClick();
        // fay is already the signed-in user, so signing her in again is answered with
        // CHANGE_GIVEUP instead of CHANGE_SUCCESS.
        Wait.until(() -> changed == ChangeCallback.CHANGE_GIVEUP);
    }

    @Test
    public void rememberedUserSignsInAutomaticallyAndChangesAccount() {
        withPhone("auto_gus", "secret7", "13800000007");
        AccountApi.User hal = withPhone("auto_hal", "secret8", "13800000008");
        signIn();
        submit("auto_gus", "secret7");
        Wait.until(() -> signedIn != null);
        // gus is remembered now, so the second sign-in shows the "autosignin" page and finishes
        // without the form.
        signIn();
        shown("autosignin");
        Wait.until(() -> signedIn != null);
        assertTrue(signedIn);
        assertEquals("auto_gus", user.uName);
        // The welcome toast uses a custom view whose tv_toast_name holds the user name.
        assertEquals("auto_gus", ((TextView) ShadowToast.getLatestToast().getView().findViewById(Utils.getId(app, "tv_toast_name"))).getText());
        changeAccount();
        submit("auto_hal", "secret8");
        // Waiting for any code before asserting makes a failure code show its value instead of
        // timing out.
        Wait.until(() -> changed != 0);
        assertEquals(ChangeCallback.CHANGE_SUCCESS, changed);
        assertEquals(hal.uid, user.uId);
    }

    @Test
    public void expiredCookieBringsTheSignInScreenBack() {
        withPhone("exp_ida", "secret9", "13800000009");
        // An expired sign-in cookie is planted before signing in; the test expects the form to
        // come back and a password sign-in to still succeed.
        Account.getExistedInstance().setUserInfo(Account.INFOKEY_SIGNINCOOKIE, "I=expired;HttpOnly", app);
        signIn();
        submit("exp_ida", "secret9");
        Wait.until(() -> signedIn != null);
        assertEquals("exp_ida", user.uName);
    }

    @Test
    public void bindPhoneFromSignInThenRealName() {
        AccountApi.User account = AccountApi.register("bind_joe", "secret1");
        signIn();
        submit("bind_joe", "secret1");
        // This account has no phone, so the sign-in stops on the bind-phone page; choosing to bind
        // answers the sign-in first and then opens FloatingActivity.
        view("changebindphone", "tv_goto_bind").performClick();
        Wait.until(() -> signedIn != null);
        FloatingActivity floating = started(FloatingActivity.class);
        // "1390000001" has ten digits and is refused as a bad phone number; the eleven-digit
        // number below is accepted.
        type("bindingTelFragmentTag", "et_tel", "1390000001");
        view("bindingTelFragmentTag", "tv_send_code").performClick();
        Wait.until(() -> "手机号格式错误".equals(text("bindingTelFragmentTag", "tv_error_hint")));
        type("bindingTelFragmentTag", "et_tel", "13900000001");
        view("bindingTelFragmentTag", "tv_send_code").performClick();
        // Waits until the code is recorded and the send button is disabled by its countdown,
        // before any code is typed.
        Wait.until(() -> AccountApi.lastSms("13900000001") != null && !view("bindingTelFragmentTag", "tv_send_code").isEnabled());
        type("bindingTelFragmentTag", "et_code", "000000");
        view("bindingTelFragmentTag", "tv_next_step").performClick();
        Wait.until(() -> "验证码错误".equals(text("bindingTelFragmentTag", "tv_error_hint")));
        type("bindingTelFragmentTag", "et_code", AccountApi.lastSms("13900000001"));
        view("bindingTelFragmentTag", "tv_next_step").performClick();
        Wait.until(() -> view("bindingTelFragmentTag", "bind_success_layout").getVisibility() == View.VISIBLE);
        // The binding updates the record that register returned, and the local Account now reports
        // a phone.
        assertEquals("13900000001", account.phone);
        assertTrue(Account.getExistedInstance().hasPhone(app));

        // `floating` keeps the centre, while started below moves `screen` to the authentication
        // activity; its views are then read directly.
        floating.findViewById(Utils.getId(app, "authentication")).performClick();
        AuthenticationActivity authentication = started(AuthenticationActivity.class);
        TextView error = (TextView) authentication.findViewById(Utils.getId(app, "tv_errormsg"));
        authentication.findViewById(Utils.getId(app, "tv_submit")).performClick();
        // An empty real name is refused on the screen, without a wait.
        assertEquals("真实姓名不能为空", error.getText().toString());
        ((TextView) authentication.findViewById(Utils.getId(app, "et_realname"))).setText("张三");
        ((TextView) authentication.findViewById(Utils.getId(app, "et_identitycard"))).setText("110105194912310021");
        authentication.findViewById(Utils.getId(app, "tv_submit")).performClick();
        Wait.until(() -> "身份证号码有误".equals(error.getText().toString()));
        ((TextView) authentication.findViewById(Utils.getId(app, "et_identitycard"))).setText("11010519491231002X");
        authentication.findViewById(Utils.getId(app, "tv_submit")).performClick();
        // The activity finishing is the sign that the server accepted the real-name data.
        Wait.until(authentication::isFinishing);
        assertTrue(Account.getExistedInstance().isRealName(app));
        assertEquals("张三", account.realName);
    }

    @Test
    public void signOutAndChangePrivateAccountAnswer() {
        withPhone("out_kim", "secret1", "13800000011");
        AccountApi.User lee = withPhone("out_lee", "secret2", "13800000012");
        signIn();
        submit("out_kim", "secret1");
        Wait.until(() -> signedIn != null);
        Boolean[] out = new Boolean[1];
        client.signOut(game, ok -> out[0] = ok);
        // No wait here: the test expects signOut to answer before it returns, and the local
        // account to be gone.
        assertTrue(out[0]);
        assertFalse(Account.getExistedInstance().isLocalExisted(app));

        // changePrivateAccount takes no callback; its answer comes through the listener registered
        // here.
        client.registSdkCallbackListener((code, changedTo) -> { changed = code; user = changedTo; });
        client.changePrivateAccount(game, GAME);
        started(SigninActivity.class);
        submit("out_lee", "secret2");
        Wait.until(() -> changed != 0);
        assertEquals(ChangeCallback.CHANGE_SUCCESS, changed);
        assertEquals(lee.uid, user.uId);

        out[0] = null;
        client.registSignoutCallbackListener(ok -> out[0] = ok);
        // signOutAccount answers through the sign-out listener and clears the stored user id to
        // "".
        client.signOutAccount(game, GAME);
        assertTrue(out[0]);
        assertEquals("", Account.getExistedInstance().getUserInfo(Account.INFOKEY_USERID, app));
    }

    @Test
    public void collectGameDataPostsTheRoleData() {
        AccountApi.User account = withPhone("role_max", "secret1", "13800000013");
        signIn();
        submit("role_max", "secret1");
        Wait.until(() -> signedIn != null);
        // Counting the posted records first lets get(before) pick the new one even if earlier
        // records exist; with before = 3 the new record is at index 3.
        int before = AccountApi.gameData().size();
        client.collectGameData(game, GAME, "enterServer", "s1", "Server 1", "r9", "Hero", 12, "note");
        Wait.until(() -> AccountApi.gameData().size() > before);
        JsonObject role = AccountApi.gameData().get(before);
        assertEquals(account.uid, role.get("uid").getAsString());
        assertEquals("Hero", role.get("roleName").getAsString());
        assertEquals(12, role.get("roleLevel").getAsInt());
        assertEquals(GAME, role.get("gameId").getAsString());
    }

    @Test
    public void threeFailedSignInsAskForACaptchaThatSignUpMustGiveRight() {
        AccountApi.register("cap_ned", "secret1");
        signIn();
        // Each wrong attempt waits for one more toast, so the three attempts never overlap; after
        // the third the screen loads a captcha image.
        for (int i = 1; i <= 3; i++) {
            int toasts = ShadowToast.shownToastCount();
            submit("cap_ned", "wrong" + i);
            Wait.until(() -> ShadowToast.shownToastCount() > toasts);
        }
        Wait.until(() -> ((ImageView) view("signin", "ic_verifycode")).getDrawable() != null);
        view("signin", "tv_tosignup").performClick();
        // The sign-up page also asks for the captcha once sign-in has demanded one.
        Wait.until(() -> ((ImageView) view("signup", "ic_verifycode")).getDrawable() != null);
        type("signup", "et_username", "cap_new");
        type("signup", "et_password", "secret2");
        type("signup", "et_verifycode", "0000");
        ((CheckBox) view("signup", "readcheck")).setChecked(true);
        view("signup", "tv_signup").performClick();
        // A wrong captcha is refused and creates no user; lastCaptcha then gives the code the
        // server expects.
        Wait.until(() -> "验证码错误".equals(text("signup", "tv_passworderror")) && AccountApi.lastCaptcha() != null);
        assertNull(AccountApi.user("cap_new"));
        type("signup", "et_verifycode", AccountApi.lastCaptcha());
        view("signup", "tv_signup").performClick();
        // Called only for its wait: it returns once the bind-phone page is shown, which means the
        // sign-up has finished.
        view("changebindphone", "tv_goto_bind");
        assertNotNull(AccountApi.user("cap_new"));
        dialogView("ib_closebutton2").performClick();
        Wait.until(() -> signedIn != null);
        assertEquals("cap_new", user.uName);
    }

    @Test
    public void qqSignInAsksTheNewQqUserToBindAPhone() {
        signIn();
        view("signin", "tv_qqsignin").performClick();
        // A new QQ user has no phone, so the bind-phone page shows its second tip.
        assertEquals(View.VISIBLE, view("changebindphone", "bindphone_tip2").getVisibility());
        dialogView("ib_closebutton2").performClick();
        Wait.until(() -> signedIn != null);
        assertTrue(user.uName.startsWith("QQ用户"));
        // The QQ account is recorded with regType "1", unlike the "0" the market provider reports.
        assertEquals("1", AccountApi.user(user.uName).regType);
    }

    /** The market app's account provider: hands over its signed-in user's token and passid. */
    public static class Market extends ContentProvider {
        static AccountApi.User user;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Bundle extras = new Bundle();
            extras.putString(Account.INFOKEY_ACCESSTOKEN_LOCAL, user.accessToken);
            extras.putString(Account.INFOKEY_PASSID_LOCAL, user.passid);
            extras.putString(Account.INFOKEY_REGTYPE_LOCAL, "0");
            // The data travels only in the cursor's extras, so getExtras is overridden to return
            // them; the single "_id" column just makes a valid cursor.
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id" }) {
                @Override
                public Bundle getExtras() {
                    return extras;
                }
            };
            // One row is added so the cursor is not empty.
            cursor.addRow(new Object[] { 1 });
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void marketAppTokenSignsInWithoutTheForm() {
        Market.user = withPhone("token_ola", "secret1", "13800000014");
        // The provider is registered with the package manager, given the authority the SDK asks
        // for, and then created and bound to that authority.
        ProviderInfo market = shadowOf(app.getPackageManager()).addProviderIfNotPresent(new ComponentName(app, Market.class));
        market.authority = "market2345_new_account";
        Robolectric.setupContentProvider(Market.class, market.authority);
        signIn();
        // With a market user available, sign-in goes through the "autosigninwithtoken" page
        // instead of the form.
        shown("autosigninwithtoken");
        Wait.until(() -> signedIn != null);
        assertTrue(signedIn);
        assertEquals(Market.user.uid, user.uId);
    }

    @Test
    public void progressDialogGrowsIntoViewAndStaysShown() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ProgressDialogFragment progress = new ProgressDialogFragment();
        progress.show(host.getSupportFragmentManager(), "progress");
        // Runs the pending show transaction now, so the dialog and its window exist for the lines
        // below.
        host.getSupportFragmentManager().executePendingTransactions();
        Animation shown = progress.getDialog().getWindow().getDecorView().getAnimation();
        Transformation end = new Transformation();
        shown.setStartTime(0);
        // With the start time set to 0, asking for the transformation at the animation's duration
        // gives its final frame.
        shown.getTransformation(shown.getDuration(), end);
        float[] values = new float[9];
        end.getMatrix().getValues(values);
        // An X scale of exactly 1 at the end means the dialog finishes the animation at full size.
        assertEquals(1f, values[Matrix.MSCALE_X], 0f);
    }
}
