/*
 * Collects an email, an emailed verification code, a password and its repeat, checks them in
 * order, and passes them to AccountManager.INSTANCE.registerAccount along with the launching
 * intent's mode extra. Mode 3 switches the title and button to binding wording. Verification codes
 * are requested through PaymentUtil.requestCaptcha, and the shared CountdownButton.primary is
 * given the code button on each resume. finishWithResult returns the account and password to the
 * caller, which LoginPwdActivity reads under request code 22. The agreement text gets two tappable
 * spans whose offsets depend on the app language.
 */
package com.privirix.qcsdk.abroad.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.billing.AccountAction;
import com.privirix.qcsdk.billing.AccountInfo;
import com.privirix.qcsdk.billing.AccountManager;
import com.privirix.qcsdk.billing.CodeChannel;
import com.privirix.qcsdk.billing.CountdownButton;
import com.privirix.qcsdk.billing.PaymentUtil;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.AppLanguageUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

public class RegisterActivity extends QCBaseActivity {
    public TextView titleText;
    public Button submitButton;
    public TextView emailInput;
    public TextView securityCodeInput;
    public CheckBox protocolCheckBox = null;
    public TextView protocolText;
    public EditText passwordInput;
    public EditText passwordVerifyInput;
    public Button captchaButton = null;
    /**
     * Read once when the activity object is built. It selects the span offsets in
     * setupProtocolLinks and the language segment of both agreement page addresses.
     */
    public String language = AppLanguageUtils.getCurAppLanguage();

    /*------------------- override methods ------------------*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activity_register);
        ActivityUtil.addActivity(this);

        titleText = findViewById(R.id.title);
        submitButton = findViewById(R.id.btn_submit);
        emailInput = findViewById(R.id.input_account2);
        securityCodeInput = findViewById(R.id.input_security_code2);
        captchaButton = findViewById(R.id.btn_CAPTCHA_via_email0);
        protocolText = findViewById(R.id.user_protocol);
        passwordInput = findViewById(R.id.input_password2);
        passwordVerifyInput = findViewById(R.id.input_password_verify2);
        protocolCheckBox = findViewById(R.id.check_box_protocol);
        progressBar = findViewById(R.id.progress_bar);
        contentView = findViewById(android.R.id.content);

        // Both setup calls use views found above, so they must run after the lookups.
        setupPasswordToggles();
        setupProtocolLinks();

        Intent intent = getIntent();
        if (intent != null) {
            // Only mode 3 gets binding wording. Every other mode, including the default 0 when the
            // extra is missing, shows registration text.
            if (intent.getIntExtra("mode", 0) == 3) {
                titleText.setText(getString(R.string.qc_btn_bind_email2));
                submitButton.setText(getString(R.string.qc_btn_bind));
            } else {
                titleText.setText(getString(R.string.qc_title_register));
                submitButton.setText(getString(R.string.qc_btn_register));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hands this screen's code button and its idle label to the shared CountdownButton.primary
        // on every resume.
        CountdownButton.primary.updateButton(captchaButton, getString(R.string.qc_btn_get_code));
    }

    /***
     * 获取验证码
     */
    public void onClickCAPTCHAViaEmail2(View view) {
        String account = emailInput.getText().toString();
        // An empty email field is flagged with its selected state; a filled one is cleared.
        emailInput.setSelected(TextUtils.isEmpty(account));
        if (TextUtils.isEmpty(account)) {
            ActivityUtil.showToast(getString(R.string.qc_login_hint_input_email));
            return;
        }

        if (!TextUtils.isEmpty(account)
                && Pattern.matches("^[_A-Za-z0-9\\+-]+(\\.[_A-Za-z0-9-]+)*@[a-zA-Z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", account)) {
            HashMap<String, String> params = new HashMap<>();
            params.put("email", account);
            // The current access token is sent along with the email in the code request.
            params.put("jwt", AccountManager.INSTANCE.getAccessToken());
            PaymentUtil.requestCaptcha(AccountAction.Register, CodeChannel.Email, params, getString(R.string.qc_btn_get_code), null);
        } else {
            ActivityUtil.showToast(getString(R.string.qc_err_email_format_illegal));
        }
    }

    @Override
    public void onClickBlank(View view) {
        super.onClickBlank(view);
        emailInput.clearFocus();
        passwordInput.clearFocus();
        passwordVerifyInput.clearFocus();
    }

    /**
     * 注册&绑定账号
     */
    public void onClickRegisterBtn(View view) {
        String account = emailInput.getText().toString();
        String captcha = securityCodeInput.getText().toString();
        String pass = passwordInput.getText().toString();
        String passwordVerify = passwordVerifyInput.getText().toString();

        // Checks run in order and stop at the first failure: empty email, email format, empty
        // code, empty password, mismatched repeat, then an unchecked agreement.
        if (TextUtils.isEmpty(account)) {
            ActivityUtil.showToast(getString(R.string.qc_login_hint_input_email));
            return;
        }

        if (TextUtils.isEmpty(account)
                || !Pattern.matches("^[_A-Za-z0-9\\+-]+(\\.[_A-Za-z0-9-]+)*@[a-zA-Z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", account)) {
            ActivityUtil.showToast(getString(R.string.qc_err_email_format_illegal));
            emailInput.setSelected(true);
            return;
        }
        emailInput.setSelected(false);


        if (TextUtils.isEmpty(captcha)) {
            ActivityUtil.showToast(getString(R.string.qc_hint_input_validation_code));
            return;
        }

        if (TextUtils.isEmpty(pass)) {
            ActivityUtil.showToast(getString(R.string.qc_hint_input_password));
            // An empty or mismatched password flags both password fields together.
            passwordInput.setSelected(true);
            passwordVerifyInput.setSelected(true);
            return;
        }

        // equals is exact and case-sensitive, so "abc123" against "abc124", or "Abc" against
        // "abc", both fail.
        if (TextUtils.isEmpty(passwordVerify) || !passwordVerify.equals(pass)) {
            ActivityUtil.showToast(getString(R.string.qc_err_password_not_consistent));
            passwordInput.setSelected(true);
            passwordVerifyInput.setSelected(true);
            return;
        }
        passwordInput.setSelected(false);
        passwordVerifyInput.setSelected(false);


        // The agreement is checked last, after every field's error mark has been cleared.
        if (!protocolCheckBox.isChecked()) {
            ActivityUtil.showToast(getString(R.string.qc_msg_please_agree_user_protocol));
            return;
        }

        Intent intent = getIntent();
        if (intent != null) {
            int mode = intent.getIntExtra("mode", 0);
            AccountInfo params = new AccountInfo();
            params.name = account;
            params.credential = pass;
            // Mode 0 registers. Modes 2 and 3 set bindPending. Any other mode returns without sending
            // anything.
            switch (mode) {
                case 0:
                    break;
                case 2:
                case 3:
                    params.bindPending = true;
                    break;
                default:
                    return;
            }
            // The verification code goes to registerAccount separately from the name and password
            // held in params.
            AccountManager.INSTANCE.registerAccount(this, mode, captcha, params);
        }
    }

    /**
     * Shows the success message, returns the account and password with RESULT_OK, and closes;
     * LoginPwdActivity's onActivityResult fills its inputs from these extras.
     */
    public void finishWithResult(String account, String password) {
        ActivityUtil.showToast(ActivityUtil.getLocalizedString(R.string.qc_msg_register_success));
        Intent intent = new Intent();
        intent.putExtra("account", account);
        intent.putExtra("password", password);
        this.setResult(RESULT_OK, intent);
        ActivityUtil.finish(RegisterActivity.this);
    }

    public void onClickCheckBox(View view) {
        // Inverts the checkbox, so another view wired to this handler can toggle it too.
        protocolCheckBox.setChecked(!protocolCheckBox.isChecked());
    }

    public void onClickHaveAccount(View view) {
        // Modes 2 and 3 open BindAccountActivity and pass the same mode on; any other mode just
        // closes this screen.
        int mode = getIntent().getIntExtra("mode", 0);
        Intent intent;
        switch (mode) {
            case 2:
                intent = new Intent(this, BindAccountActivity.class);
                intent.putExtra("mode", 2);
                ActivityUtil.start(this, intent);
                break;
            case 3:
                intent = new Intent(this, BindAccountActivity.class);
                intent.putExtra("mode", 3);
                ActivityUtil.start(this, intent);
                break;
            default:
                ActivityUtil.finish(this);
                break;
        }
    }

    public void onClickProtocol(View view) {
        // language fills the page path's segment; the default locale affects only number
        // formatting, which %s does not use.
        String url = String.format(Locale.getDefault(), "https://law.example/%s/service_agreement.html", language);
        ActivityUtil.openWebView(url, getString(R.string.qc_protocol_full_name), RegisterActivity.this);
    }

    public void onClickProtocol2(View view) {
        String url = String.format(Locale.getDefault(), "https://law.example/%s/privacy_policy.html", language);
        ActivityUtil.openWebView(url, getString(R.string.qc_protocol_short_name2), RegisterActivity.this);
    }

    /*-------------------private methods---------------------*/

    public final void setupProtocolLinks() {
        // Span offsets are fixed per language and assume the shape of that language's text. Most
        // branches count back from the end, while ja-jp counts from the start.
        try {
            CharSequence protocolText1 = getText(R.string.qc_msg_please_agree_user_protocol2);
            SpannableString spannableString = new SpannableString(protocolText1);
            int startIndex = 0, endIndex = 0, startIndex2 = 0, endIndex2 = 0;
            if ("zh-cn".equals(language)) {
                // For zh-cn and zh-tw, the last 16 characters split into two 8-character links:
                // first the service agreement, then the privacy policy.
                startIndex = protocolText1.length() - 16;
                endIndex = protocolText1.length() - 8;
                startIndex2 = protocolText1.length() - 8;
                endIndex2 = protocolText1.length();
            } else if ("zh-tw".equals(language)) {
                startIndex = protocolText1.length() - 16;
                endIndex = protocolText1.length() - 8;
                startIndex2 = protocolText1.length() - 8;
                endIndex2 = protocolText1.length();
            } else if ("ja-jp".equals(language)) {
                startIndex = 0;
                endIndex = 6;
                startIndex2 = 7;
                endIndex2 = 19;
            } else if ("th-th".equals(language)) {
                startIndex = protocolText1.length() - 23;
                endIndex = protocolText1.length() - 19;
                startIndex2 = protocolText1.length() - 15;
                endIndex2 = protocolText1.length();
            } else if ("id-id".equals(language)) {
                startIndex = protocolText1.length() - 23;
                endIndex = protocolText1.length() - 19;
                startIndex2 = protocolText1.length() - 15;
                endIndex2 = protocolText1.length();
            } else {
                // In the default branch, a 40-character text gives the first link 17 to 21 and the
                // second 26 to 40.
                startIndex = protocolText1.length() - 23;
                endIndex = protocolText1.length() - 19;
                startIndex2 = protocolText1.length() - 14;
                endIndex2 = protocolText1.length();
            }
            // Each span calls its matching onClickProtocol method and draws in the theme green
            // with no underline.
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    onClickProtocol(widget);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.qc_theme_green));
                    ds.setUnderlineText(false);
                }
            }, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    onClickProtocol2(widget);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.qc_theme_green));
                    ds.setUnderlineText(false);
                }
            }, startIndex2, endIndex2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            protocolText.setText(spannableString);
            // LinkMovementMethod lets taps on the ClickableSpan ranges reach their onClick.
            protocolText.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Installs two independent toggles, one per password field, each tracking visibility in its
     * own selected state as in LoginPwdActivity.setupPasswordToggle.
     */
    public final void setupPasswordToggles() {
        final ImageView toggleView1 = findViewById(R.id.iv_qc_show_pwd1);
        toggleView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected = toggleView1.isSelected();
                TransformationMethod method = !selected ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance();
                passwordInput.setTransformationMethod(method);
                passwordInput.setSelection(passwordInput.getText().toString().length());
                toggleView1.setSelected(!selected);
            }
        });
        final ImageView toggleView2 = findViewById(R.id.iv_qc_show_pwd2);
        toggleView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected = toggleView2.isSelected();
                TransformationMethod method = !selected ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance();
                passwordVerifyInput.setTransformationMethod(method);
                passwordVerifyInput.setSelection(passwordVerifyInput.getText().toString().length());
                toggleView2.setSelected(!selected);
            }
        });
    }
}
