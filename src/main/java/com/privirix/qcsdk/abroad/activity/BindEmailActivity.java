/*
 * Adds an e-mail address to the current account in two steps. onClickCAPTCHAViaEmail1 asks for a
 * verification code for the typed address, and onClickEmailSubmitButton sends the address and the
 * code through LoginHelper.updateUserInfo. Both steps first check the address against the same
 * e-mail pattern. onResume keeps the code button in step with the shared CountdownButton.primary.
 */
package com.privirix.qcsdk.abroad.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.billing.AccountAction;
import com.privirix.qcsdk.billing.AccountInfo;
import com.privirix.qcsdk.billing.AccountManager;
import com.privirix.qcsdk.billing.CodeChannel;
import com.privirix.qcsdk.billing.CountdownButton;
import com.privirix.qcsdk.billing.LoginHelper;
import com.privirix.qcsdk.billing.PaymentUtil;
import com.privirix.qcsdk.util.ActivityUtil;

import java.util.HashMap;
import java.util.regex.Pattern;

public final class BindEmailActivity extends QCBaseActivity {
    public TextView emailInput = null;
    public TextView securityCodeInput = null;
    public Button captchaButton = null;

    /**
     * An empty address shows the input hint and a malformed one shows the format error; only an
     * address matching the pattern triggers the request.
     */
    public void onClickCAPTCHAViaEmail1(View view) {
        String email = emailInput.getText().toString();
        emailInput.setSelected(TextUtils.isEmpty(email));

        if (TextUtils.isEmpty(email)) {
            ActivityUtil.showToast(getString(R.string.qc_hint_input_email));
        } else if (!TextUtils.isEmpty(email)
                && Pattern.matches("^[_A-Za-z0-9\\+-]+(\\.[_A-Za-z0-9-]+)*@[a-zA-Z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", email)) {
            // The request body carries the address and the current access token under the key jwt,
            // sent as a BindAccountInfo action on the Email channel.
            HashMap<String, String> msgBody = new HashMap<>();
            msgBody.put("email", email);
            msgBody.put("jwt", AccountManager.INSTANCE.getAccessToken());
            PaymentUtil.requestCaptcha(AccountAction.BindAccountInfo, CodeChannel.Email, msgBody, getString(R.string.qc_btn_get_code), null);
        } else {
            ActivityUtil.showToast(getString(R.string.qc_err_email_format_illegal));
        }
    }

    /**
     * Checks run in order: empty e-mail, then empty code, then e-mail format, and only the first
     * failure is shown. The content of the code is not checked here.
     */
    public void onClickEmailSubmitButton(View view) {
        String email = emailInput.getText().toString();
        String securityCode = securityCodeInput.getText().toString();
        emailInput.setSelected(TextUtils.isEmpty(email));
        securityCodeInput.setSelected(TextUtils.isEmpty(securityCode));

        if (TextUtils.isEmpty(email)) {
            ActivityUtil.showToast(getString(R.string.qc_hint_input_email));
        }
        else if (TextUtils.isEmpty(securityCode)) {
            ActivityUtil.showToast(getString(R.string.qc_hint_input_validation_code));
        }
        else if (!TextUtils.isEmpty(email)
                && Pattern.matches("^[_A-Za-z0-9\\+-]+(\\.[_A-Za-z0-9-]+)*@[a-zA-Z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", email)) {
            AccountManager accountManager = AccountManager.INSTANCE;
            if (email != null) {
                // A new AccountInfo is built from the current account and passed along with the
                // address, the field name "email" and the typed code.
                AccountInfo accountInfo = new AccountInfo(accountManager.currentAccount);
                LoginHelper.INSTANCE.updateUserInfo(accountInfo, email, "email", securityCode);
            }
        }
        else {
            ActivityUtil.showToast(getString(R.string.qc_err_email_format_illegal));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityUtil.fullScreenMode(this);
        // Runs on every resume, so returning to the screen refreshes the code button from
        // CountdownButton.primary, with the get-code text as its label.
        CountdownButton.primary.updateButton(captchaButton, getString(R.string.qc_btn_get_code));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qc_activity_bind_email);
        ActivityUtil.addActivity(this);
        emailInput = findViewById(R.id.input_email);
        securityCodeInput= findViewById(R.id.input_security_code);
        captchaButton = findViewById(R.id.btn_CAPTCHA_via_email);
        progressBar = findViewById(R.id.progress_bar);
        contentView = findViewById(android.R.id.content);
    }
}
