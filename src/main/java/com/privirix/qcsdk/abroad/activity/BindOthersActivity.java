/*
 * Shows and changes one social link of the current account. onCreate reads the mode extra, builds
 * the title and calls refreshBindView, which reads the bound flags and names from AccountManager.
 * After a bind or unbind, updateBindStatus or resetBindStatus redraw from the values they are
 * given instead. Binding starts in onClickBindOhters through the mode's helper and ends in
 * onActivityResult, which hides the spinner. Unbinding asks for confirmation first. canUnbind
 * decides whether the unbind button can be used at all, and allows it only when another way into
 * the account remains.
 */
package com.privirix.qcsdk.abroad.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.billing.AccountInfo;
import com.privirix.qcsdk.billing.AccountManager;
import com.privirix.qcsdk.billing.CustomAlertDialog;
import com.privirix.qcsdk.billing.FacebookHelper;
import com.privirix.qcsdk.billing.GoogleSignInHelper;
import com.privirix.qcsdk.billing.TwitterDelegate;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.AppLanguageUtils;

import java.util.Locale;

/**
 * Screen for linking one social login to the current account; the "mode" extra picks Google,
 * Facebook or Twitter.
 */
public class BindOthersActivity extends QCBaseActivity {

    /**
     * Only 1 and 2 are checked anywhere in this class, so any other value behaves as Google.
     */
    public int mode = 0;       // 0: google; 1: facebook; 2: twitter

    /**
     * These views are assigned in onCreate. Every method below uses them, so none may run before
     * onCreate.
     */
    public TextView titleText;
    public TextView statusText;
    public Button bindButton;
    public Button unbindButton;

    // 刷新绑定UI
    public final void refreshBindView() {

        // The unbind button is INVISIBLE rather than GONE when canUnbind() is false, so it keeps
        // its place in the layout.
        if (mode == 1) {
            // Unlike the Twitter and Google branches, Facebook never shows an account name.
            boolean isBind = AccountManager.INSTANCE.isFacebookBound();
            if (!isBind) {
                statusText.setText(getString(R.string.qc_btn_no_bind));
                bindButton.setVisibility(View.VISIBLE);
                unbindButton.setVisibility(View.GONE);
            } else {
                statusText.setText(getString(R.string.qc_bind_account_ok));
                bindButton.setVisibility(View.GONE);
                unbindButton.setVisibility(canUnbind() ? View.VISIBLE : View.INVISIBLE);
            }
        } else if (mode == 2) {
            boolean isTwitterBind = AccountManager.INSTANCE.isTwitterBound();
            if (!isTwitterBind) {
                statusText.setText(getString(R.string.qc_btn_no_bind));
                bindButton.setVisibility(View.VISIBLE);
                unbindButton.setVisibility(View.GONE);
            } else {
                String username;
                // Reads of accountInfo are guarded by the AccountManager.INSTANCE lock; the name
                // is read again under the lock before it is shown.
                synchronized (AccountManager.INSTANCE) {
                    username = AccountManager.INSTANCE.currentAccount.twitterName;
                }
                // With no stored name, the plain bound message is shown, so no empty name is
                // appended.
                if (!TextUtils.isEmpty(username)) {
                    String currentName;
                    synchronized (AccountManager.INSTANCE) {
                        currentName = AccountManager.INSTANCE.currentAccount.twitterName;
                    }
                    statusText.setText(getString(R.string.qc_bind_account_cur) + currentName);
                } else {
                    statusText.setText(getString(R.string.qc_bind_account_ok));
                }
                bindButton.setVisibility(View.GONE);
                unbindButton.setVisibility(canUnbind() ? View.VISIBLE : View.INVISIBLE);
            }
        } else {
            boolean isGoogleBind = AccountManager.INSTANCE.isGoogleBound();
            if (!isGoogleBind) {
                statusText.setText(getString(R.string.qc_btn_no_bind));
                bindButton.setVisibility(View.VISIBLE);
                unbindButton.setVisibility(View.GONE);
            } else {
                String username;
                synchronized (AccountManager.INSTANCE) {
                    username = AccountManager.INSTANCE.currentAccount.googleName;
                }
                // The Google branch mirrors the Twitter one, reading googleName instead.
                if (!TextUtils.isEmpty(username)) {
                    String currentName;
                    synchronized (AccountManager.INSTANCE) {
                        currentName = AccountManager.INSTANCE.currentAccount.googleName;
                    }
                    statusText.setText(getString(R.string.qc_bind_account_cur) + currentName);
                } else {
                    statusText.setText(getString(R.string.qc_bind_account_ok));
                }
                bindButton.setVisibility(View.GONE);
                unbindButton.setVisibility(canUnbind() ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * @return whether the unbind button may be shown for the current mode
     */
    public final boolean canUnbind() {
        // normal login with an email
        if (AccountManager.INSTANCE.getLoginType() == AccountInfo.LoginType.Normal
                && !TextUtils.isEmpty(AccountManager.INSTANCE.getEmail())) {
            return true;
        }

        // Beyond a normal email login, unbinding needs another way in. With PriviRix bound, that is
        // an email. Without it, one of the other two social accounts must be bound.
        if (AccountManager.INSTANCE.isPriviRixBound()) {
            if (!TextUtils.isEmpty(AccountManager.INSTANCE.getEmail())) {
                return true;
            }
        } else {
            // The mode's own provider is not checked here; only the other two count. For example,
            // in Facebook mode with only Facebook and Twitter bound this returns true, and with
            // only Facebook bound it returns false.
            if (mode == 1) {            //bind facebook
                if ((AccountManager.INSTANCE.isGoogleBound()) || (AccountManager.INSTANCE.isTwitterBound())) {
                    return true;
                }
            } else if (mode == 2) {     //bind twitter
                if ((AccountManager.INSTANCE.isGoogleBound()) || (AccountManager.INSTANCE.isFacebookBound())) {
                    return true;
                }
            } else {                    //bind google
                if ((AccountManager.INSTANCE.isFacebookBound()) || (AccountManager.INSTANCE.isTwitterBound())) {
                    return true;
                }
            }
        }
        // Also reached when isPriviRixBound is true but there is no email. In that case the other
        // social accounts are never looked at.
        return false;
    }

    /**
     * Applies a bind result from its arguments, not from AccountManager's bound flags; canUnbind()
     * still queries AccountManager. Facebook shows no name. Twitter shows userName. Google prefers
     * userNameFromApi and falls back to userName. A null name is appended as the text "null".
     */
    public final void updateBindStatus(boolean bindStatus, String userName, String userNameFromApi) {
        if (mode == 1) {
            if (!bindStatus) {
                statusText.setText(R.string.qc_btn_no_bind);
                bindButton.setVisibility(View.VISIBLE);
                unbindButton.setVisibility(View.GONE);
            } else {
                statusText.setText(R.string.qc_bind_account_ok);
                bindButton.setVisibility(View.GONE);
                unbindButton.setVisibility(canUnbind() ? View.VISIBLE : View.INVISIBLE);
            }
        } else if (mode == 2) {
            if (!bindStatus) {
                statusText.setText(R.string.qc_btn_no_bind);
                bindButton.setVisibility(View.VISIBLE);
                unbindButton.setVisibility(View.GONE);
            } else {
                statusText.setText(getString(R.string.qc_bind_account_cur) + userName);
                bindButton.setVisibility(View.GONE);
                unbindButton.setVisibility(canUnbind() ? View.VISIBLE : View.INVISIBLE);
            }
        } else {
            if (!bindStatus) {
                statusText.setText(R.string.qc_btn_no_bind);
                bindButton.setVisibility(View.VISIBLE);
                unbindButton.setVisibility(View.GONE);
            } else {
                if (!TextUtils.isEmpty(userNameFromApi)) {
                    statusText.setText(getString(R.string.qc_bind_account_cur) + userNameFromApi);
                } else {
                    statusText.setText(getString(R.string.qc_bind_account_cur) + userName);
                }

                bindButton.setVisibility(View.GONE);
                unbindButton.setVisibility(canUnbind() ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * The names are ignored on the unbound path, so null is passed for both; also hides the
     * spinner left by a bind or unbind.
     */
    public void resetBindStatus() {
        updateBindStatus(false, null, null);
        // progressBar is inherited and assigned in onCreate.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Signs the mode's provider out through its helper. Unlike onClickBindOhters, it does not show
     * the spinner.
     */
    public void startBind() {
        if (mode == 1) {
            FacebookHelper.getInstance().logout(true);
        } else if (mode == 2) {
            TwitterDelegate.getInstance().logout(1);
        } else {
            GoogleSignInHelper.getInstance().signOut(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to all three helpers whatever the mode, and the spinner is hidden
        // after any result, including unrelated request codes.
        GoogleSignInHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);
        FacebookHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        TwitterDelegate.getInstance().onActivityResult(requestCode, resultCode, data);
        progressBar.setVisibility(View.GONE);
    }

    public void onClickBindOhters(View v) {

        if (mode == 1) {
            // The true and 1 arguments are the same flags that startBind passes to each provider's
            // sign-out call.
            FacebookHelper.getInstance().login(this, true);
        } else if (mode == 2) {
            TwitterDelegate.getInstance().login(this, 1);
        } else {
            GoogleSignInHelper.getInstance().signIn(this, true);
        }
        // Shown until onActivityResult or resetBindStatus hides it.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClickBlank(View v) {
        super.onClickBlank(v);

    }

    public void onClickToUnBindBtn(View v) {
        String title = getString(R.string.qc_unbind);
        String text;
        String loginWay;

        // loginWay only feeds the confirmation text. The unbind call below branches on mode again.
        if (mode == 1) {
            loginWay = "Facebook";
        } else if (mode == 2) {
            loginWay = "Twitter";
        } else {
            loginWay = "Google";
        }

        // Provider names are inserted unlocalized into the qc_unbind_text format.
        text = String.format(Locale.getDefault(), getString(R.string.qc_unbind_text), loginWay);

        // Unbinding runs only from the confirm button; cancel just closes the dialog.
        CustomAlertDialog.createSimple(this, title, text).setCancelButton(null, null).setConfirmButton(null, new Runnable() {
            @Override
            public void run() {
                if (mode == 1) {
                    AccountManager.INSTANCE.unbindSocialAccount(BindOthersActivity.this, AccountInfo.LoginType.Facebook);
                } else if (mode == 2) {
                    AccountManager.INSTANCE.unbindSocialAccount(BindOthersActivity.this, AccountInfo.LoginType.Twitter);
                } else {
                    AccountManager.INSTANCE.unbindSocialAccount(BindOthersActivity.this, AccountInfo.LoginType.Google);
                }
                // The spinner shows only after confirming. resetBindStatus hides it again.
                progressBar.setVisibility(View.VISIBLE);
            }
        }).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activity_bind_others);
        ActivityUtil.addActivity(this);

        titleText = findViewById(R.id.qc_tv_bind_title);
        statusText = findViewById(R.id.qc_tv_bind_status);
        bindButton = findViewById(R.id.btn_bind);
        unbindButton = findViewById(R.id.btn_unBind);
        // progressBar and contentView are inherited fields. They are looked up only after
        // setContentView, when the layout exists.
        progressBar = findViewById(R.id.progress_bar);
        contentView = findViewById(android.R.id.content);

        Intent intent = getIntent();

        // Must be read before the title and refreshBindView(), which both branch on it; a missing
        // extra gives 0, so Google.
        mode = intent.getIntExtra("mode", 0);

        String curLang = AppLanguageUtils.getCurAppLanguage();
        if (mode == 1) {
            // Word order depends on language: for "ja-jp" the provider name comes first
            // ("Facebook" + bind title), otherwise the bind title comes first (bind title +
            // "Facebook").
            boolean bindTitleFirst = !"ja-jp".equals(curLang);
            // Only the exact tag "ja-jp" switches the order. Any other tag, other Japanese tags
            // included, keeps the bind title first.
            String name = bindTitleFirst ? getString(R.string.qc_btn_bind_title) : "Facebook";
            String title = bindTitleFirst ? name + "Facebook" : name + getString(R.string.qc_btn_bind_title);
            titleText.setText(title);
        } else if (mode == 2) {
            boolean bindTitleFirst = !"ja-jp".equals(curLang);
            String name = bindTitleFirst ? getString(R.string.qc_btn_bind_title) : "Twitter";
            String title = bindTitleFirst ? name + "Twitter" : name + getString(R.string.qc_btn_bind_title);
            titleText.setText(title);
        } else {
            boolean bindTitleFirst = !"ja-jp".equals(curLang);
            String name = bindTitleFirst ? getString(R.string.qc_btn_bind_title) : "Google";
            String title = bindTitleFirst ? name + "Google" : name + getString(R.string.qc_btn_bind_title);
            titleText.setText(title);
        }

        // Runs after mode is set, so the first draw shows the right provider.
        refreshBindView();
    }

    @Override
    public void onResume() {
        super.onResume();

    }


}
