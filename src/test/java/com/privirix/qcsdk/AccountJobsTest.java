/*
 * Robolectric tests that drive the account flows end to end through the SDK screens and
 * QCPlatform: guest login and reuse, email registration, password login, the cached-account
 * drop-down, password reset and change, binding, the user centre, login screen setup, and reply
 * handling. They depend on the base class for the game activity, a backend double that records the
 * last code sent to each address, and a callback recorder of event names and JSON results. They
 * also use polling helpers that wait for conditions or events. AccountManager.INSTANCE and the
 * SdkConfig fields are shared across tests, so tests that change config restore it in finally
 * blocks.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.privirix.qcsdk.abroad.QCPlatform;
import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.abroad.activity.BindAccountActivity;
import com.privirix.qcsdk.abroad.activity.BindActivity;
import com.privirix.qcsdk.abroad.activity.BindEmailActivity;
import com.privirix.qcsdk.abroad.activity.ChangePwdActivity;
import com.privirix.qcsdk.abroad.activity.Login2Activity;
import com.privirix.qcsdk.abroad.activity.LoginActivity;
import com.privirix.qcsdk.abroad.activity.LoginPwdActivity;
import com.privirix.qcsdk.abroad.activity.QcProgressActivity;
import com.privirix.qcsdk.abroad.activity.RegisterActivity;
import com.privirix.qcsdk.abroad.activity.WebViewActivity;
import com.privirix.qcsdk.billing.AccountAction;
import com.privirix.qcsdk.billing.AccountInfo;
import com.privirix.qcsdk.billing.AccountManager;
import com.privirix.qcsdk.billing.CodeChannel;
import com.privirix.qcsdk.billing.CountdownButton;
import com.privirix.qcsdk.billing.GuestLoginCallback;
import com.privirix.qcsdk.billing.LoginHelper;
import com.privirix.qcsdk.billing.LoginResponseHandler;
import com.privirix.qcsdk.billing.PaymentUtil;
import com.privirix.qcsdk.billing.SdkConfig;
import com.privirix.qcsdk.util.ActivityUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;

public class AccountJobsTest extends SdkTestBase {
    private static int serial;

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup drives the activity through create, start and resume, so its views exist before
        // the test types or clicks.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /**
     * Clears the recorder first, so awaitEvent and last see only this login's events. A null
     * loginType sends an empty JSON object and leaves the platform to choose, as the final resume
     * check relies on.
     */
    private JSONObject login(String loginType) throws Exception {
        callback.events.clear();
        callback.results.clear();
        QCPlatform.getInstance().login(loginType == null ? new JSONObject() : new JSONObject().put("login_type", loginType));
        awaitEvent("onLoginSuccess");
        return callback.last("onLoginSuccess");
    }

    /** Registers through RegisterActivity with an email code, as a player would. */
    private RegisterActivity register(Intent intent, String email, String password) {
        RegisterActivity screen = open(RegisterActivity.class, intent);
        type(screen, R.id.input_account2, email);
        screen.findViewById(R.id.btn_CAPTCHA_via_email0).performClick();
        // The code request is asynchronous, so this waits until the backend double has recorded a
        // code for this address before typing it.
        await(() -> backend.lastCode(email) != null);
        type(screen, R.id.input_security_code2, backend.lastCode(email));
        type(screen, R.id.input_password2, password);
        type(screen, R.id.input_password_verify2, password);
        ((CheckBox) screen.findViewById(R.id.check_box_protocol)).setChecked(true);
        // The protocol box is ticked before submitting, along with matching password fields, so
        // the request can pass the screen's local checks.
        screen.findViewById(R.id.btn_submit).performClick();
        return screen;
    }

    private LoginPwdActivity loginWithPassword(String account, String password) {
        callback.events.clear();
        callback.results.clear();
        LoginPwdActivity screen = open(LoginPwdActivity.class, null);
        type(screen, R.id.input_account, account);
        type(screen, R.id.input_secure, password);
        screen.onClickNormalLogin(screen.findViewById(R.id.input_account));
        // Waits for either outcome, so callers can assert success or failure themselves.
        await(() -> callback.events.contains("onLoginSuccess") || callback.events.contains("onLoginFail"));
        return screen;
    }

    @Test
    public void guestAccountIsCreatedOnceAndReused() throws Exception {
        // The first guest login creates the account. After logout, the second guest login must
        // return the same name, which shows the cached credentials were reused and no new guest
        // was made.
        JSONObject first = login("guest");
        assertEquals("Guest", first.getString("type"));
        assertEquals("Guest", first.getString("login_type"));
        QCPlatform.getInstance().logout();
        awaitEvent("onLogoutSuccess");
        assertEquals(first.getString("name"), login("guest").getString("name"));
    }

    @Test
    public void logoutThenLoginWithoutTypeOpensTheLoginScreen() throws Exception {
        login("guest");
        QCPlatform.getInstance().logout();
        awaitEvent("onLogoutSuccess");
        // After a logout, a login without login_type does not reuse the guest. It starts
        // Login2Activity from the game activity.
        QCPlatform.getInstance().login(new JSONObject());
        assertEquals(Login2Activity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerFromTheLoginScreenThenLoginThenResume() throws Exception {
        String email = "player" + (++serial) + "@mail.example";
        CountdownButton.primary.countdown = 0;
        LoginPwdActivity screen = open(LoginPwdActivity.class, null);
        screen.onClickToRegisterBtn(null);
        ShadowActivity.IntentForResult toRegister = shadowOf(screen).getNextStartedActivityForResult();
        // 22 is the request code LoginPwdActivity uses for the registration screen. The same
        // intent is used later to feed the result back.
        assertEquals(22, toRegister.requestCode);
        RegisterActivity registered = register(toRegister.intent, email, "secret11");
        await(() -> shadowOf(registered).getResultIntent() != null);
        Button codeButton = registered.findViewById(R.id.btn_CAPTCHA_via_email0);
        // After a code has been sent, the button stays disabled and shows the resend label
        // followed by an opening bracket for the count.
        assertFalse(codeButton.isEnabled());
        assertTrue(codeButton.getText().toString().startsWith(registered.getString(R.string.qc_btn_CAPTCHA_resend) + "("));
        registered.onClickProtocol2(null);
        assertTrue(shadowOf(registered).getNextStartedActivity().getStringExtra("url").endsWith("/privacy_policy.html"));
        // Returning the registration result to the login screen fills its account field with the
        // registered email.
        shadowOf(screen).receiveResult(toRegister.intent, Activity.RESULT_OK, shadowOf(registered).getResultIntent());
        assertEquals(email, ((EditText) screen.findViewById(R.id.input_account)).getText().toString());

        // A wrong password must produce onLoginFail and an error dialog before the correct login
        // is tried.
        type(screen, R.id.input_secure, "wrong111");
        screen.onClickNormalLogin(screen.findViewById(R.id.input_account));
        awaitEvent("onLoginFail");
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        loginWithPassword(email, "secret11");
        JSONObject account = callback.last("onLoginSuccess");
        assertEquals("PriviRix", account.getString("type"));
        assertEquals(email, account.getString("name"));

        // A new password screen opened after a successful login starts filled with that account
        // and password.
        LoginPwdActivity again = open(LoginPwdActivity.class, null);
        assertEquals(email, ((EditText) again.findViewById(R.id.input_account)).getText().toString());
        assertEquals("secret11", ((EditText) again.findViewById(R.id.input_secure)).getText().toString());

        // A login without a type resumes the account that just signed in, so the names match.
        assertEquals(account.getString("name"), login(null).getString("name"));
    }

    @Test
    public void cachedAccountsArePickedAndDeletedFromTheDropDown() {
        AccountManager manager = AccountManager.INSTANCE;
        // The list returned by loadCachedAccounts is the cachedAccounts field itself, so both
        // additions land in one list. player02 is added last.
        manager.loadCachedAccounts().add(manager.new CachedAccount("player01", "secret1"));
        manager.cachedAccounts.add(manager.new CachedAccount("player02", "secret2"));
        ActivityController<LoginPwdActivity> controller = Robolectric.buildActivity(LoginPwdActivity.class).setup();
        LoginPwdActivity screen = controller.get();
        screen.onClickPopupAccountList(null);
        ListView list = (ListView) screen.accountPopup.getContentView();
        // The adapter shows the last-added entry first, so position 0 is player02 and position 1
        // is player01.
        View newest = list.getAdapter().getView(0, null, list);
        View oldest = list.getAdapter().getView(1, null, list);
        // Clicking an entry fills both the account and password fields.
        oldest.findViewById(R.id.itemAccount).performClick();
        assertEquals("player01", ((EditText) screen.findViewById(R.id.input_account)).getText().toString());
        assertEquals("secret1", ((EditText) screen.findViewById(R.id.input_secure)).getText().toString());

        screen.onClickPopupAccountList(null);
        // Deletes player02 through the view built earlier.
        newest.findViewById(R.id.btnDeleteItem).performClick();
        controller.destroy();
        // The in-memory list is cleared before counting, so the result cannot come from that list
        // object. It has to reflect what AccountManager keeps after the delete.
        manager.cachedAccounts = null;
        assertEquals(1, manager.getCachedAccountCount());
        assertEquals("player01", manager.getCachedAccountName(0));
    }

    @Test
    public void forgotPasswordThenLoginWithTheNewOne() throws Exception {
        String email = "player" + (++serial) + "@mail.example";
        RegisterActivity registered = register(new Intent(game, RegisterActivity.class), email, "secret11");
        await(() -> shadowOf(registered).getResultIntent() != null);

        ChangePwdActivity screen = open(ChangePwdActivity.class, null);
        type(screen, R.id.input_account3, email);
        // The registration code is saved so the wait below can tell when a new reset code arrives,
        // by inequality.
        String registerCode = backend.lastCode(email);
        screen.findViewById(R.id.btn_chg_pwd3).performClick();
        await(() -> !registerCode.equals(backend.lastCode(email)));
        type(screen, R.id.input_security_code3, backend.lastCode(email));
        type(screen, R.id.input_password, "newpass22");
        type(screen, R.id.input_password_verify, "newpass22");
        screen.onClickPWDSubmitButton(screen.findViewById(R.id.input_password));
        // The result dialog appears only after the reset request finishes, so the new-password
        // login below waits for it.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        loginWithPassword(email, "newpass22");
        assertTrue(callback.events.contains("onLoginSuccess"));
    }

    @Test
    public void passwordScreenChecksItsFieldsBeforeAnyRequest() {
        LoginPwdActivity screen = open(LoginPwdActivity.class, null);
        // With both fields empty, the screen shows the account hint as a toast. Idling the main
        // looper lets the posted toast appear.
        screen.onClickNormalLogin(screen.findViewById(R.id.input_account));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.qc_login_hint_input_account), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.input_account, "abc");
        type(screen, R.id.input_secure, "secret11");
        // A three-letter account is rejected by local validation with a second hint. No request is
        // made, so no onLoginFail is recorded.
        screen.onClickNormalLogin(screen.findViewById(R.id.input_account));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.qc_login_hint_input_account2), ShadowToast.getTextOfLatestToast());
        assertFalse(callback.events.contains("onLoginFail"));
    }

    @Test
    public void guestBindsNewCredentialsThroughRegistration() throws Exception {
        initAfterPrivacy();
        login("guest");
        // The user centre is created before binding so it can later be paused and resumed to show
        // the refreshed status.
        ActivityController<BindActivity> centre = Robolectric.buildActivity(BindActivity.class).setup();
        QCPlatform.getInstance().bindAccount();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
        // For a guest, bindAccount starts RegisterActivity with mode 3.
        assertEquals(3, intent.getIntExtra("mode", 0));
        String email = "player" + (++serial) + "@mail.example";
        register(intent, email, "secret11");
        awaitEvent("onBindAccountSuccess");
        // The bind success must reach the game exactly once, not once per screen that handles it.
        assertEquals(1, Collections.frequency(callback.events, "onBindAccountSuccess"));
        assertTrue(AccountManager.INSTANCE.isPriviRixBound());
        assertEquals(email, callback.last("onBindAccountSuccess").getString("name"));
        centre.pause().resume();
        assertEquals(game.getString(R.string.qc_bind_account_ok),
                ((TextView) centre.get().findViewById(R.id.text_privirix_bind_status)).getText().toString());
        // Once an account is bound, bindAccount shows a dialog that ends with the bound email
        // instead of starting a screen.
        QCPlatform.getInstance().bindAccount();
        TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.content_text);
        assertTrue(shown.getText().toString().endsWith(email));
    }

    @Test
    public void guestBindsAPlainNameThroughTheBindScreen() throws Exception {
        String name = "player" + (++serial);
        login("guest");
        RegisterActivity registration = open(RegisterActivity.class, new Intent(game, RegisterActivity.class).putExtra("mode", 3));
        // From the mode-3 registration screen, the have-account link starts BindAccountActivity,
        // which is opened with the intent that was started.
        registration.onClickHaveAccount(null);
        BindAccountActivity binding = open(BindAccountActivity.class, shadowOf(registration).getNextStartedActivity());
        type(binding, R.id.input_account1, name);
        type(binding, R.id.input_secure1, "secret11");
        binding.onClickNormalL(null);
        awaitEvent("onBindAccountSuccess");
        assertEquals(name, callback.last("onBindAccountSuccess").getString("name"));
        QCPlatform.getInstance().bindAccount();
        Intent existing = shadowOf(game).getNextStartedActivity();
        assertEquals(BindAccountActivity.class.getName(), existing.getComponent().getClassName());
        // After a plain name is bound, bindAccount opens BindAccountActivity again, now with mode
        // 0.
        assertEquals(0, existing.getIntExtra("mode", -1));
    }

    @Test
    public void accountWithoutEmailBindsOneWithACode() throws Exception {
        // An account named without an email, as the login screen still accepts.
        String name = "player" + (++serial);
        HashMap<String, String> params = new HashMap<>();
        // The plain name is sent under the email key, so a name-only account can be registered.
        params.put("email", name);
        PaymentUtil.requestCaptcha(AccountAction.Register, CodeChannel.Email, params, game.getString(R.string.qc_btn_get_code), null);
        await(() -> backend.lastCode(name) != null);
        AccountInfo account = new AccountInfo();
        account.name = name;
        account.credential = "secret11";
        AccountManager.INSTANCE.registerAccount(game, 0, backend.lastCode(name), account);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        loginWithPassword(name, "secret11");
        // A logged-in account without an email gets BindEmailActivity from bindAccount.
        QCPlatform.getInstance().bindAccount();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(BindEmailActivity.class.getName(), intent.getComponent().getClassName());

        String email = name + "@mail.example";
        BindEmailActivity screen = open(BindEmailActivity.class, intent);
        type(screen, R.id.input_email, email);
        screen.onClickCAPTCHAViaEmail1(null);
        await(() -> backend.lastCode(email) != null);
        // Adds one to the real code, wraps at a million and pads to six digits, so the result
        // always differs. For example, 123456 becomes 123457 and 999999 becomes 000000.
        String wrongCode = String.format("%06d", (Integer.parseInt(backend.lastCode(email)) + 1) % 1000000);
        type(screen, R.id.input_security_code, wrongCode);
        screen.onClickEmailSubmitButton(null);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // A rejected code must leave the account's email empty.
        assertEquals("", AccountManager.INSTANCE.getEmail());

        ShadowDialog.getLatestDialog().dismiss();
        type(screen, R.id.input_security_code, backend.lastCode(email));
        screen.onClickEmailSubmitButton(null);
        // The email is set asynchronously after the correct code, so the test polls for it before
        // checking the bound-account dialog.
        await(() -> email.equals(AccountManager.INSTANCE.getEmail()));
        QCPlatform.getInstance().bindAccount();
        TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.content_text);
        assertTrue(shown.getText().toString().endsWith(email));
    }

    @Test
    public void userCentreShowsTheAccountItsBindingsAndPages() throws Exception {
        backend.config.disableUrl = "https://legal.example/en-us/delete_account.html";
        try {
            // disableUrl is set only while initialisation runs and is restored in finally, so the
            // rest of the test uses the value read during init.
            initAfterPrivacy();
        } finally {
            backend.config.disableUrl = null;
        }
        String name = login("guest").getString("name");
        QCPlatform.getInstance().showUserCenter();
        BindActivity centre = open(BindActivity.class, shadowOf(game).getNextStartedActivity());
        assertEquals(name, ((TextView) centre.findViewById(R.id.curr_acct)).getText().toString());
        centre.onClickBindSwitchBtn(null);
        assertEquals(centre.getString(R.string.qc_bind_account_none),
                ((TextView) centre.findViewById(R.id.text_google_bind_status)).getText().toString());

        centre.onClickProtocol(null);
        Intent page = shadowOf(centre).getNextStartedActivity();
        assertTrue(page.getStringExtra("url").endsWith("/service_agreement.html"));
        WebViewActivity web = open(WebViewActivity.class, page);
        // The web page must load exactly the agreement URL that the centre passed in the url
        // extra.
        assertEquals(page.getStringExtra("url"), shadowOf(web.webView).getLastLoadedUrl());
        ActivityUtil.hideProgressBar();
        // Hiding the progress bar and idling the looper makes the web view visible.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, web.webView.getVisibility());

        assertEquals(View.VISIBLE, centre.findViewById(R.id.layout_zx).getVisibility());
        assertEquals(View.VISIBLE, centre.findViewById(R.id.layout_null_bind8).getVisibility());
        centre.onClickLogoffBtn(null);
        // The configured path segment is replaced by the centre's language. Here
        // en-us/delete_account.html becomes <language>/delete_account.html under the same host.
        assertEquals("https://legal.example/" + centre.language + "/delete_account.html",
                shadowOf(centre).getNextStartedActivity().getStringExtra("url"));

        centre.onClickLogoutBtn(null);
        awaitEvent("onLogoutSuccess");
        // Logging out from the centre also finishes the centre.
        assertTrue(centre.isFinishing());
    }

    @Test
    public void loginScreenShowsTheConfiguredButtonsAndBackCancels() {
        SdkConfig.configVersion = 1;
        try {
            Login2Activity rows = open(Login2Activity.class, null);
            // With configVersion 1, the login screen shows three rows and a visible guest button,
            // and clicking the guest button logs in.
            assertEquals(3, ((ViewGroup) rows.findViewById(R.id.center_field)).getChildCount());
            assertEquals(View.VISIBLE, rows.findViewById(R.id.guest_login_layout).getVisibility());
            rows.findViewById(R.id.guest_login_layout).performClick();
            awaitEvent("onLoginSuccess");
        } finally {
            SdkConfig.configVersion = 0;
        }
        QCPlatform.getInstance().logout();
        SdkConfig.guestSwitch = false;
        try {
            Login2Activity fixed = open(Login2Activity.class, null);
            // With guestSwitch off, the guest button is INVISIBLE, which keeps its space in the
            // layout, rather than GONE.
            assertEquals(View.INVISIBLE, fixed.findViewById(R.id.guest_login_layout).getVisibility());
            fixed.onClickBackButton(null);
            // Back on the login screen reports onLoginCancel to the game and finishes the screen.
            assertTrue(callback.events.contains("onLoginCancel"));
            assertTrue(fixed.isFinishing());
        } finally {
            SdkConfig.guestSwitch = true;
        }
    }

    @Test
    public void oldTabbedLoginScreenLogsInAndForgetsAnUncheckedPassword() throws Exception {
        String email = "player" + (++serial) + "@mail.example";
        RegisterActivity registered = register(new Intent(game, RegisterActivity.class), email, "secret11");
        await(() -> shadowOf(registered).getResultIntent() != null);
        // Mode 1 opens the third-party sub-layout first, and the switch button brings up the
        // account sub-layout.
        LoginActivity screen = open(LoginActivity.class, new Intent(game, LoginActivity.class).putExtra("mode", 1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sub_layout_trd).getVisibility());
        screen.onClickPwdLoginSwitchBtn(null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sub_layout_acct).getVisibility());
        type(screen, R.id.input_account, email);
        type(screen, R.id.input_secure, "secret11");
        // This click leaves the remember-password option unchecked, so the account is cached with
        // an empty password, as the last two assertions check.
        screen.onClickCheckBox(null);
        screen.onClickNormalLogin(screen.findViewById(R.id.input_account));
        awaitEvent("onLoginSuccess");
        assertEquals(email, callback.last("onLoginSuccess").getString("name"));
        assertEquals(email, AccountManager.INSTANCE.getCachedAccountName(0));
        assertEquals("", AccountManager.INSTANCE.getCachedAccountPassword(0));
    }

    @Test
    public void passwordChangeWhileLoggedInAsksToLogInAgain() throws Exception {
        String email = "player" + (++serial) + "@mail.example";
        RegisterActivity registered = register(new Intent(game, RegisterActivity.class), email, "secret11");
        await(() -> shadowOf(registered).getResultIntent() != null);
        loginWithPassword(email, "secret11");
        ChangePwdActivity screen = open(ChangePwdActivity.class, null);
        type(screen, R.id.input_account3, email);
        String registerCode = backend.lastCode(email);
        screen.onClickCAPTCHAViaEmail(null);
        await(() -> !registerCode.equals(backend.lastCode(email)));
        // The old registration code is typed on purpose, even though a new code was requested. The
        // change must fail while the player stays logged in.
        type(screen, R.id.input_security_code3, registerCode);
        type(screen, R.id.input_password, "newpass22");
        type(screen, R.id.input_password_verify, "newpass22");
        screen.onClickPWDSubmitButton(screen.findViewById(R.id.input_password));
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // After the rejected change, the login type is still Normal, so the session was not
        // touched.
        assertEquals(AccountInfo.LoginType.Normal, AccountManager.INSTANCE.getLoginType());

        type(screen, R.id.input_security_code3, backend.lastCode(email));
        screen.onClickPWDSubmitButton(screen.findViewById(R.id.input_password));
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Confirming the success dialog logs the player out, so the next login has to use the new
        // password.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        awaitEvent("onLogoutSuccess");
        loginWithPassword(email, "newpass22");
        assertTrue(callback.events.contains("onLoginSuccess"));
    }

    @Test
    public void progressScreenClosesWithItsButton() {
        QcProgressActivity progress = open(QcProgressActivity.class, null);
        progress.onClickCloseBtn(null);
        assertTrue(progress.isFinishing());
    }

    @Test
    public void guestLoginFailuresReachThePlayer() throws Exception {
        // Cached guest credentials that the backend refuses: the guest error, then the login screen.
        PaymentUtil.putEncryptedPref("com.privirix.qcabroadsdk.LoginCache", "guest_acct", "guest-gone");
        PaymentUtil.putEncryptedPref("com.privirix.qcabroadsdk.LoginCache", "guest_password", "secret11");
        QCPlatform.getInstance().login(new JSONObject().put("login_type", "guest"));
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.content_text);
        assertEquals(game.getString(R.string.qc_guest_Login_error), shown.getText().toString());
        // A cached-guest failure shows the guest error dialog instead of reporting onLoginFail to
        // the game.
        assertFalse(callback.events.contains("onLoginFail"));

        // The backend answers a new guest's request with HTTP 408: the game hears of the failure.
        new GuestLoginCallback(LoginHelper.INSTANCE, false, game).onError(408, "", new Exception("Response code 408"));
        take("onLoginFail");
    }

    @Test
    public void aLoginReplyKeepsHowThePlayerSignedIn() throws Exception {
        AccountInfo account = new AccountInfo();
        new LoginResponseHandler(LoginHelper.INSTANCE, false, game, account).onSuccess("{\"status\":true,\"data\":"
                + "{\"access_token\":\"made-up\",\"expires_in\":60,\"user_info\":{\"type\":\"account\",\"login_type\":\"google\"}}}");
        // onSuccess copies the fields before it returns. The type string account maps to
        // LoginType.Normal, and login_type maps to the matching LoginType kept separately in
        // loginType.
        assertEquals(AccountInfo.LoginType.Normal, account.type);
        assertEquals(AccountInfo.LoginType.Google, account.loginType);
        awaitEvent("onLoginFail"); // the backend refuses the made-up token
    }
}
