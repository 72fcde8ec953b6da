/*
 * An Android screen that resets an account password using a code sent by email. onCreate binds the
 * form fields and wires the two show/hide password toggles, and onResume refreshes the get-code
 * button through CountdownButton.primary. onClickCAPTCHAViaEmail checks the account format and
 * asks PaymentUtil.requestCaptcha for a change-password code by email. onClickPWDSubmitButton
 * checks all four fields in a fixed order and then POSTs account, new password and code through
 * ApiClient, with ChangePasswordCallback and ChangePasswordAction handling the reply. Neither
 * request is sent unless the account is filled in and matches one of the two account patterns.
 */
package com.privirix.qcsdk.abroad.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.billing.AccountAction;
import com.privirix.qcsdk.billing.AccountManager;
import com.privirix.qcsdk.billing.ApiClient;
import com.privirix.qcsdk.billing.ChangePasswordAction;
import com.privirix.qcsdk.billing.ChangePasswordCallback;
import com.privirix.qcsdk.billing.CodeChannel;
import com.privirix.qcsdk.billing.CountdownButton;
import com.privirix.qcsdk.billing.HttpUtil;
import com.privirix.qcsdk.billing.LoginHelper;
import com.privirix.qcsdk.billing.PaymentUtil;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.AppLanguageUtils;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends QCBaseActivity, whose progressBar and contentView fields are assigned in onCreate
 * alongside this class's own inputs.
 */
public final class ChangePwdActivity extends QCBaseActivity {

    /**
     * Bound in onCreate. A field is marked with setSelected(true) when it fails validation and
     * with false when it passes.
     */
    public TextView accountInput;
    public Button captchaButton;
    public TextView securityCodeInput;
    public EditText passwordInput;
    public EditText passwordVerifyInput;

    private static final String emailAddressPattern =
            "^[_A-Za-z0-9\\+-]+(\\.[_A-Za-z0-9-]+)*@[a-zA-Z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    private static final String usernamePattern = "^[0-9A-Za-z@_.-]{6,32}$";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activity_chg_pwd);
        ActivityUtil.addActivity(this);

        accountInput = findViewById(R.id.input_account3);
        captchaButton = findViewById(R.id.btn_chg_pwd3);
        securityCodeInput = findViewById(R.id.input_security_code3);
        passwordInput = findViewById(R.id.input_password);
        passwordVerifyInput = findViewById(R.id.input_password_verify);
        progressBar = findViewById(R.id.progress_bar);
        contentView = findViewById(android.R.id.content);

        // Must run after the inputs are bound, because the toggle listeners read passwordInput and
        // passwordVerifyInput.
        setupPasswordToggles();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the screen, so CountdownButton.primary can refresh captchaButton
        // with the get-code label.
        CountdownButton.primary.updateButton(captchaButton, getString(R.string.qc_btn_get_code));
    }

    public void onClickPWDSubmitButton(View v) {
        String account = accountInput.getText().toString();
        String code = securityCodeInput.getText().toString();
        String password = passwordInput.getText().toString();
        String passwordVerify = passwordVerifyInput.getText().toString();

        // Every field's highlight is first reset to whether it is empty, so marks from an earlier
        // attempt do not linger. The checks below then stop at the first failure and show one
        // toast.
        accountInput.setSelected(TextUtils.isEmpty(account));
        securityCodeInput.setSelected(TextUtils.isEmpty(code));
        passwordInput.setSelected(TextUtils.isEmpty(password));
        passwordVerifyInput.setSelected(TextUtils.isEmpty(passwordVerify));

        if (TextUtils.isEmpty(account)) {
            accountInput.setSelected(true);
            ActivityUtil.showToast(getString(R.string.qc_login_hint_input_account));
            return;
        }

        boolean emailMatch = Pattern.matches(emailAddressPattern, account);
        boolean usernameMatch = Pattern.matches(usernamePattern, account);
        // The account is accepted if either pattern matches, so both email addresses and plain
        // usernames pass.
        if (!(emailMatch || usernameMatch)) {
            accountInput.setSelected(true);
            ActivityUtil.showToast(getString(R.string.qc_login_hint_input_account2));
            return;
        }


        if (TextUtils.isEmpty(code)) {
            securityCodeInput.setSelected(true);
            ActivityUtil.showToast(getString(R.string.qc_hint_input_validation_code));
            return;
        }

        if (TextUtils.isEmpty(password)) {
            ActivityUtil.showToast(getString(R.string.qc_hint_input_new_password));
            // An empty new password marks both password fields, since the confirmation field
            // cannot match an empty password.
            passwordInput.setSelected(true);
            passwordVerifyInput.setSelected(true);
            return;
        }

        // An empty or differing confirmation fails. For example, "abc123" against "abc124" shows
        // the not-consistent toast.
        if (TextUtils.isEmpty(passwordVerify) || !password.equals(passwordVerify)) {
            passwordVerifyInput.setSelected(true);
            ActivityUtil.showToast(getString(R.string.qc_err_password_not_consistent));
            return;
        }

        Intent intent = getIntent();
        // Defaults to 0 when there is no intent or no extra; it is handed on to
        // ChangePasswordAction.
        int mode = 0;
        if (intent != null) {
            mode = intent.getIntExtra("mode", 0);
        }

        try {
            JSONObject loginParam = new JSONObject();
            loginParam.put("account", account);
            loginParam.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // send the change-password request
        LoginHelper loginManager = LoginHelper.INSTANCE;
        // The result handler receives AccountManager.INSTANCE, the launch mode and this activity.
        // It is then wrapped in ChangePasswordCallback together with LoginHelper.INSTANCE.
        ChangePasswordAction callback = new ChangePasswordAction(AccountManager.INSTANCE, mode, this);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept-Language", AppLanguageUtils.getCurAppLanguage());
        HashMap<String, Object> body = new HashMap<>();
        body.put("account", account);
        body.put("password", password);
        body.put("code", code);
        // buildSdkUrl fills the %s host part. The body holds account, new password and code, and the
        // app language goes out as Accept-Language.
        new ApiClient().sendRequest(new String[]{PaymentUtil.buildSdkUrl("https://%s.game-sdk.example/password")}, headers, body,
                HttpUtil.HttpMethod.POST, new ChangePasswordCallback(loginManager, callback));
    }

    /**
     * The icon's selected state tracks visibility. Tapping an unselected icon shows plain text
     * through HideReturnsTransformationMethod, and tapping a selected icon masks it again with
     * PasswordTransformationMethod.
     */
    public final void setupPasswordToggles() {
        final ImageView showPwdButton1 = findViewById(R.id.iv_qc_show_pwd1);
        showPwdButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isSelected = showPwdButton1.isSelected();
                passwordInput.setTransformationMethod(!isSelected ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                // Puts the cursor at the end of the text after the transformation switch.
                passwordInput.setSelection(passwordInput.getText().toString().length());
                showPwdButton1.setSelected(!isSelected);
            }
        });

        // Same toggle as above, applied to the confirmation field with its own icon state.
        final ImageView showPwdButton2 = findViewById(R.id.iv_qc_show_pwd2);
        showPwdButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isSelected = showPwdButton2.isSelected();
                passwordVerifyInput.setTransformationMethod(!isSelected ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                passwordVerifyInput.setSelection(passwordVerifyInput.getText().toString().length());
                showPwdButton2.setSelected(!isSelected);
            }
        });
    }

    @Override
    public void onClickBlank(View v) {
        // Hides the keyboard using the tapped view's window token, then drops focus from the code
        // and password fields.
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        passwordInput.clearFocus();
        passwordVerifyInput.clearFocus();
        securityCodeInput.clearFocus();
    }

    public void onClickCAPTCHAViaEmail(View v) {
        String account = accountInput.getText().toString();

        if (TextUtils.isEmpty(account)) {
            ActivityUtil.showToast(getString(R.string.qc_login_hint_input_account));
            return;
        }

        boolean emailMatch = Pattern.matches(emailAddressPattern, account);
        boolean usernameMatch = Pattern.matches(usernamePattern, account);
        if (!(emailMatch || usernameMatch)) {
            accountInput.setSelected(true);
            ActivityUtil.showToast(getString(R.string.qc_login_hint_input_account2));
            return;
        }

        // The account passed both checks, so any highlight left from an earlier failure is
        // cleared.
        accountInput.setSelected(false);

        // prepare params;
        HashMap<String, String> params = new HashMap<>();
        params.put("account", account);
        // Requests a change-password code over the email channel for this account. The get-code
        // label is passed along with the request.
        PaymentUtil.requestCaptcha(AccountAction.ChangePassword, CodeChannel.Email, params, getString(R.string.qc_btn_get_code), null);
    }
}
