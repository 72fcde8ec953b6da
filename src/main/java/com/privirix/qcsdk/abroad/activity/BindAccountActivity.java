/*
 * Attaches an existing account, given as a name or e-mail plus a password, to the current session.
 * onCreate looks up the views and sets the back-to-register button from the mode extra.
 * onClickNormalL validates both fields and hands them to AccountManager.bindAccount. The other
 * handlers open the password-change or registration screen, or close this one. The eye icon's
 * selected state is the only record of whether the password is shown.
 */
package com.privirix.qcsdk.abroad.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.billing.AccountManager;
import com.privirix.qcsdk.util.ActivityUtil;

import java.util.regex.Pattern;

/**
 * Binds an existing account by name or e-mail plus password. The "mode" extra decides whether the
 * back-to-register button shows and where "no account" leads.
 */
public final class BindAccountActivity extends QCBaseActivity {

    public TextView accountInput;
    public EditText passwordInput;
    public Button backToRegisterButton;

    /**
     * Fields are checked in order: empty account, then empty password, then account format. The
     * first failure shows its toast and returns without calling bindAccount. setSelected(true)
     * flags each field that failed, and both flags are cleared once every check passes.
     */
    public void onClickNormalL(View view) {
        String acct = accountInput.getText().toString();
        String pswd = passwordInput.getText().toString();
        Log.i("BindAccountActivity", " acct: " + acct);
        accountInput.setSelected(TextUtils.isEmpty(acct));
        passwordInput.setSelected(TextUtils.isEmpty(pswd));

        if (TextUtils.isEmpty(acct)) {
            ActivityUtil.showToast(getString(R.string.qc_login_hint_input_account));
            return;
        }
        if (TextUtils.isEmpty(pswd)) {
            ActivityUtil.showToast(getString(R.string.qc_hint_input_password));
            return;
        }
        // the account must be either an e-mail address or a plain account name
        if (!Pattern.matches("^[_A-Za-z0-9\\+-]+(\\.[_A-Za-z0-9-]+)*@[a-zA-Z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", acct)
                && !Pattern.matches("^[0-9A-Za-z@_.-]{6,32}$", acct)) {
            // Reached only when the account fits neither pattern. The second pattern accepts 6 to
            // 32 letters, digits or the characters @ _ . -, so "ab" fails both patterns while
            // "player_01" passes.
            accountInput.setSelected(true);
            ActivityUtil.showToast(getString(R.string.qc_login_hint_input_account2));
            return;
        } else {
            accountInput.setSelected(false);
            passwordInput.setSelected(false);
        }
        AccountManager.INSTANCE.bindAccount(this, 2, acct, pswd);
    }

    /**
     * A selected eye icon means the password is visible. Clicking an unselected icon switches to
     * HideReturnsTransformationMethod (plain text) and selects it. Clicking a selected icon masks
     * the text again and clears the selection.
     */
    public final void setupPasswordToggle() {
        final ImageView showPwdButton = findViewById(R.id.iv_qc_show_pwd);
        showPwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected = showPwdButton.isSelected();
                passwordInput.setTransformationMethod(selected ?
                        PasswordTransformationMethod.getInstance() :
                        HideReturnsTransformationMethod.getInstance());
                // Puts the cursor after the last character once the text display has been
                // switched.
                passwordInput.setSelection(passwordInput.getText().toString().length());
                showPwdButton.setSelected(!selected);
            }
        });
    }

    @Override
    public void onClickBlank(View view) {
        super.onClickBlank(view);
        accountInput.clearFocus();
        passwordInput.clearFocus();
    }

    public void onClickForgetPassword(View view) {
        Intent intent = new Intent(this, ChangePwdActivity.class);
        intent.putExtra("mode", 3);
        ActivityUtil.start(this, intent);
    }

    public void onClickNoneAccount(View view) {
        Intent intent = getIntent();
        if (intent != null) {
            // With mode 2 or 3 the screen just closes. Any other value opens RegisterActivity with
            // mode 3 instead; that includes the default 0 when the extra is missing and the 0 that
            // BindActivity sends.
            int mode = intent.getIntExtra("mode", 0);
            if (3 == mode
                    || 2 == mode) {
                ActivityUtil.finish(this);
                return;
            }
        }
        Intent regIntent = new Intent(this, RegisterActivity.class);
        regIntent.putExtra("mode", 3);
        ActivityUtil.start(this, regIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qc_activity_bind_login);
        ActivityUtil.addActivity(this);
        accountInput = findViewById(R.id.input_account1);
        passwordInput = findViewById(R.id.input_secure1);
        backToRegisterButton = findViewById(R.id.btn_exist_go);
        progressBar = findViewById(R.id.progress_bar);
        contentView = findViewById(android.R.id.content);

        setupPasswordToggle();

        Intent intent = getIntent();
        if (intent != null) {
            int mode = intent.getIntExtra("mode", 0);
            if (3 == mode
                    || 2 == mode) {
                backToRegisterButton.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the button's space in the layout for modes
                // other than 2 and 3.
                backToRegisterButton.setVisibility(View.INVISIBLE);
            }
        }
    }
}
