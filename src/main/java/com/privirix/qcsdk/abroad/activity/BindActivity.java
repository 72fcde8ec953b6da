/*
 * Shows the account-centre screen: the current account name, a bind panel with per-provider
 * status, a third-party panel, support rows, and log-off and legal links, each shown or hidden
 * from SdkConfig flags and AccountManager state. onCreate picks the starting mode from the intent,
 * initViews fills the mode-independent parts, and updateBindViews switches panels. onResume, the
 * tab buttons and onConfigurationChanged all redraw through updateBindViews, so currentMode is
 * their shared state. The activity sits in CallbackRegistry.callbacks from onCreate until
 * onDestroy.
 */
package com.privirix.qcsdk.abroad.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.privirix.qcsdk.abroad.QCPlatform;
import com.privirix.qcsdk.abroad.QCPlatformEx;
import com.privirix.qcsdk.abroad.QCSDKCallback;
import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.billing.AccountInfo;
import com.privirix.qcsdk.billing.AccountManager;
import com.privirix.qcsdk.billing.CallbackRegistry;
import com.privirix.qcsdk.billing.SdkConfig;
import com.privirix.qcsdk.billing.CustomAlertDialog;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.AppLanguageUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class BindActivity extends QCBaseActivity implements QCSDKCallback {

    /**
     * initialMode is fixed in onCreate and decides whether the third-party tab can be chosen.
     * currentMode changes with the tab buttons and is what every redraw uses.
     */
    public int initialMode = 2;
    public int currentMode = 2; // 0 account, 1 third-party, 2 third-party without switch
    /**
     * Read once when the activity is built; the log-off and legal URLs put this value where their
     * %s stands.
     */
    public String language = AppLanguageUtils.getCurAppLanguage();
    public TextView currentAccountText;
    public TextView bindAccountText;

    /**
     * Redraws the account name and the panels for newMode. Mode 0 shows the tab bar, the bind
     * panel and its status rows; 1 shows the tab bar with the third-party panel; any other value,
     * 2 included, shows the third-party panel with the tab bar gone. The selected tab is the
     * disabled button with the visible underline.
     */
    public final void updateBindViews(int newMode) {
        AccountManager accountManager = AccountManager.INSTANCE;
        String account;
        // The name is read while holding the AccountManager monitor, so it cannot interleave with
        // other code synchronized on that same instance.
        synchronized (accountManager) {
            account = accountManager.currentAccount.name;
        }
        // TextUtils.isEmpty is true for null as well as "", so a missing name shows "--" in both
        // text views.
        currentAccountText.setText(TextUtils.isEmpty(account) ? "--" : account);
        bindAccountText.setText(TextUtils.isEmpty(account) ? "--" : account);
        View tabBar = findViewById(R.id.layout_switch_pwd_login);
        View accountTabButton = findViewById(R.id.btn_switch_pwd_login);
        View accountTabLine = findViewById(R.id.under_line_pwd_login);
        View thirdPartyTabButton = findViewById(R.id.btn_switch_trd_login);
        View thirdPartyTabLine = findViewById(R.id.under_line_trd_login);
        View normalBindView = findViewById(R.id.sub_layout_acct);
        View socialBindView = findViewById(R.id.sub_layout_trd);
        if (0 == newMode) {
            tabBar.setVisibility(View.VISIBLE);
            normalBindView.setVisibility(View.VISIBLE);
            socialBindView.setVisibility(View.GONE);
            accountTabButton.setEnabled(false);
            accountTabLine.setVisibility(View.VISIBLE);
            thirdPartyTabButton.setEnabled(true);
            thirdPartyTabLine.setVisibility(View.INVISIBLE);
            // Each provider row has a pair: the real row shows when its SdkConfig flag is set, and
            // its layout_null_bind placeholder shows otherwise, so exactly one of the two is
            // visible.
            findViewById(R.id.layout_privirix_bind).setVisibility(SdkConfig.initialized ? View.VISIBLE : View.GONE);
            findViewById(R.id.layout_null_bind1).setVisibility(SdkConfig.initialized ? View.GONE : View.VISIBLE);
            // A non-empty e-mail on the account counts as bound for the first row, while the other
            // three rows ask AccountManager directly. Each status text is set even when its row is
            // hidden.
            String email = accountManager.getEmail();
            if (!TextUtils.isEmpty(email)) {
                TextView bindStatusText = findViewById(R.id.text_privirix_bind_status);
                bindStatusText.setText(getString(R.string.qc_bind_account_ok));
            } else {
                TextView bindStatusText = findViewById(R.id.text_privirix_bind_status);
                bindStatusText.setText(getString(R.string.qc_bind_account_none));
            }
            findViewById(R.id.layout_google_bind).setVisibility(SdkConfig.googleEnabled ? View.VISIBLE : View.GONE);
            findViewById(R.id.layout_null_bind2).setVisibility(SdkConfig.googleEnabled ? View.GONE : View.VISIBLE);
            if (accountManager.isFacebookBound()) {
                TextView bindStatusText = findViewById(R.id.text_fb_bind_status);
                bindStatusText.setText(getString(R.string.qc_bind_account_ok));
            } else {
                TextView bindStatusText = findViewById(R.id.text_fb_bind_status);
                bindStatusText.setText(getString(R.string.qc_bind_account_none));
            }
            findViewById(R.id.layout_fb_bind).setVisibility(SdkConfig.facebookEnabled ? View.VISIBLE : View.GONE);
            findViewById(R.id.layout_null_bind3).setVisibility(SdkConfig.facebookEnabled ? View.GONE : View.VISIBLE);
            if (accountManager.isGoogleBound()) {
                TextView bindStatusText = findViewById(R.id.text_google_bind_status);
                bindStatusText.setText(getString(R.string.qc_bind_account_ok));
            } else {
                TextView bindStatusText = findViewById(R.id.text_google_bind_status);
                bindStatusText.setText(getString(R.string.qc_bind_account_none));
            }
            findViewById(R.id.layout_twitter_bind).setVisibility(SdkConfig.twitterEnabled ? View.VISIBLE : View.GONE);
            findViewById(R.id.layout_null_bind4).setVisibility(SdkConfig.twitterEnabled ? View.GONE : View.VISIBLE);
            if (accountManager.isTwitterBound()) {
                TextView bindStatusText = findViewById(R.id.text_twitter_bind_status);
                bindStatusText.setText(getString(R.string.qc_bind_account_ok));
            } else {
                TextView bindStatusText = findViewById(R.id.text_twitter_bind_status);
                bindStatusText.setText(getString(R.string.qc_bind_account_none));
            }
        } else {
            // Only mode 1 keeps the tab bar. Every other mode here removes it with GONE, so it
            // takes no space.
            if (1 == newMode) {
                tabBar.setVisibility(View.VISIBLE);
            } else {
                tabBar.setVisibility(View.GONE);
            }
            normalBindView.setVisibility(View.GONE);
            socialBindView.setVisibility(View.VISIBLE);
            accountTabButton.setEnabled(true);
            accountTabLine.setVisibility(View.INVISIBLE);
            thirdPartyTabButton.setEnabled(false);
            thirdPartyTabLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the parts that do not depend on the mode: both copies of the label and account name,
     * the support rows and the log-off row with their tip rows. It must run after setContentView,
     * because it looks views up and caches currentAccountText and bindAccountText for
     * updateBindViews.
     */
    public final void initViews() {
        bindAccountText = findViewById(R.id.curr_acct2);
        TextView descText2 = findViewById(R.id.curr_acct_desc2);
        TextView descText = findViewById(R.id.curr_acct_desc);
        AccountManager accountManager = AccountManager.INSTANCE;
        // With LoginType.None both labels show the not-logged-in text; any other type shows the
        // current-account title.
        if (accountManager.getLoginType() == AccountInfo.LoginType.None) {
            descText.setText(getString(R.string.qc_title_not_login_yet));
            descText2.setText(getString(R.string.qc_title_not_login_yet));
        } else {
            descText.setText(getString(R.string.qc_title_current_account));
            descText2.setText(getString(R.string.qc_title_current_account));
        }
        currentAccountText = findViewById(R.id.curr_acct);
        String account;
        synchronized (accountManager) {
            account = accountManager.currentAccount.name;
        }
        currentAccountText.setText(TextUtils.isEmpty(account) ? "--" : account);
        bindAccountText.setText(TextUtils.isEmpty(account) ? "--" : account);

        View supportView = findViewById(R.id.layout_privirix_kf1);
        View supportView2 = findViewById(R.id.layout_privirix_kf2);
        View supportView3 = findViewById(R.id.layout_privirix_kf3);
        View offSupportView = findViewById(R.id.layout_zx);
        View supportTipsView = findViewById(R.id.layout_null_bind5);
        View supportTipsView2 = findViewById(R.id.layout_null_bind6);
        View supportTipsView3 = findViewById(R.id.layout_null_bind7);
        View offSupportTipsView = findViewById(R.id.layout_null_bind8);
        // Each support channel shows its row and its tip row together, and only when its switch is
        // on. The worksheet row also needs a non-empty worksheetUrl. The log-off pair depends on
        // disableUrl alone; its two conditions are written opposite ways but give the same
        // visibility.
        supportView.setVisibility(SdkConfig.qiyuSwitch ? View.VISIBLE : View.GONE);
        supportTipsView.setVisibility(SdkConfig.qiyuSwitch ? View.VISIBLE : View.GONE);
        supportView2.setVisibility(SdkConfig.aihelpSwitch ? View.VISIBLE : View.GONE);
        supportTipsView2.setVisibility(SdkConfig.aihelpSwitch ? View.VISIBLE : View.GONE);
        supportView3.setVisibility(SdkConfig.worksheetSwitch && !TextUtils.isEmpty(SdkConfig.worksheetUrl) ? View.VISIBLE : View.GONE);
        supportTipsView3.setVisibility(SdkConfig.worksheetSwitch && !TextUtils.isEmpty(SdkConfig.worksheetUrl) ? View.VISIBLE : View.GONE);
        offSupportView.setVisibility(!TextUtils.isEmpty(SdkConfig.disableUrl) ? View.VISIBLE : View.GONE);
        offSupportTipsView.setVisibility(TextUtils.isEmpty(SdkConfig.disableUrl) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("BindActivity", " onResume() ");
        // Redraws with the current mode on every return to the screen, so a bind done in another
        // activity shows up here.
        updateBindViews(currentMode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activity_bind);

        // The contains check keeps the activity from being added twice; onDestroy removes it
        // again.
        if (!CallbackRegistry.callbacks.contains(this)) {
            CallbackRegistry.callbacks.add(this);
        }

        progressBar = findViewById(R.id.progress_bar);
        contentView = findViewById(android.R.id.content);

        Intent intent = getIntent();
        // A missing extra gives 0. With no login the mode is forced to 2, so a logged-out user
        // starts on the third-party panel with no tab bar.
        initialMode = intent.getIntExtra("mode", 0);
        if (AccountManager.INSTANCE.getLoginType() == AccountInfo.LoginType.None) {
            initialMode = 2;
        }
        currentMode = initialMode;
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (CallbackRegistry.callbacks.contains(this)) {
            CallbackRegistry.callbacks.remove(this);
        }
    }

    /**
     * The QCSDKCallback methods in this class all have empty bodies; what the screen shows is read
     * from AccountManager whenever it redraws.
     */
    @Override
    public void onIabQuerySkuDetailsSuccess(List<SkuDetails> skuDetailsList) {
    }

    @Override
    public void onIabQuerySkuDetailsFail(List<String> skuList) {}

    public void onClickLogoffBtn(View view) {
        // Starts from the configured URL, so the URL is used unchanged when no language value is
        // found in it.
        String disableUrl = SdkConfig.disableUrl;
        // replace the language part of the URL with a placeholder for the current language
        Iterator<Map.Entry<String, String>> iterator = AppLanguageUtils.mAllUrlLanguages.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (SdkConfig.disableUrl.contains(entry.getValue())) {
                // Takes the first map entry, in the map's iteration order, whose value occurs in
                // the URL. String.replace turns every occurrence of that value into %s, and the
                // format below puts language into each one. For example, with a value V found
                // once, "…/V/off" becomes "…/%s/off" and then "…/<language>/off".
                disableUrl = SdkConfig.disableUrl.replace(entry.getValue(), "%s");
                break;
            }
        }
        // If no %s was inserted, String.format ignores the extra argument and returns the URL as
        // it is.
        String url = String.format(Locale.getDefault(), disableUrl, language);
        String title = getString(R.string.qc_btn_log_off);
        ActivityUtil.openWebView(url, title, this);
    }

    public void onClickProtocol(View view) {
        // Both legal pages use the same language value as the log-off page, read when the activity
        // was created.
        String url = String.format(Locale.getDefault(), "https://legal.example/%s/service_agreement.html", language);
        String title = getString(R.string.qc_protocol_full_name);
        ActivityUtil.openWebView(url, title, this);
    }

    public void onClickProtocol3(View view) {
        String url = String.format(Locale.getDefault(), "https://legal.example/%s/privacy_policy.html", language);
        String title = getString(R.string.qc_protocol_short_name2);
        ActivityUtil.openWebView(url, title, this);
    }

    public void onClickLogoutBtn(View view) {
        QCPlatformEx.getInstance().logout();
        ActivityUtil.finish(this);
    }

    public void onClickBindSwitchBtn(View view) {
        // Switching only changes currentMode and redraws. onResume and configuration changes keep
        // the chosen tab because they redraw from currentMode.
        currentMode = 0;
        updateBindViews(currentMode);
    }

    public void onClickTrdSwitchBtn(View view) {
        // A screen started in mode 2, or forced there by a missing login, ignores this button, so
        // currentMode never becomes 1 from here.
        if (initialMode == 2) {
            return;
        }
        currentMode = 1;
        updateBindViews(currentMode);
    }

    /**
     * Four cases. Without a login a prompt is shown. A Normal login shows the bound e-mail if any,
     * else opens BindEmailActivity. A login that isPriviRixBound shows the e-mail, else
     * opens BindAccountActivity. Any other login goes to registration with mode 3.
     */
    public void onClickBindQCEmailBtn(View view) {
        AccountManager accountManager = AccountManager.INSTANCE;
        if (accountManager.getLoginType() == AccountInfo.LoginType.None) {
            ActivityUtil.showToast(getString(R.string.qc_msg_need_login));
        }
        else if (accountManager.getLoginType() == AccountInfo.LoginType.Normal) {
            String email = accountManager.getEmail();
            if (!TextUtils.isEmpty(email)) {
                String msg = getString(R.string.qc_account_info_email2) + email;
                CustomAlertDialog.createSimple(this, null, msg).show();
            } else {
                ActivityUtil.start(this, BindEmailActivity.class);
            }
        }
        else if (accountManager.isPriviRixBound()) {
            String email = accountManager.getEmail();
            if (!TextUtils.isEmpty(email)) {
                String msg = getString(R.string.qc_account_info_email2) + email;
                CustomAlertDialog.createSimple(this, null, msg).show();
            } else {
                Intent intent = new Intent(this, BindAccountActivity.class);
                // Mode 0 hides the back-to-register button there and makes "no account" open
                // registration.
                intent.putExtra("mode", 0);
                ActivityUtil.start(this, intent);
            }
        } else {
            Intent intent = new Intent(this, RegisterActivity.class);
            intent.putExtra("mode", 3);
            ActivityUtil.start(this, intent);
        }
    }

    public void onClickBindFacebookBtn(View view) {
        // The three provider buttons open the same BindOthersActivity and differ only in the mode
        // extra: 1 here, 0 from the Google button and 2 from the Twitter button.
        Intent intent = new Intent(this, BindOthersActivity.class);
        intent.putExtra("mode", 1);
        ActivityUtil.start(this, intent);
    }

    public void onClickBindGoogleBtn(View view) {
        Intent intent = new Intent(this, BindOthersActivity.class);
        intent.putExtra("mode", 0);
        ActivityUtil.start(this, intent);
    }

    public void onClickBindTwitterBtn(View view) {
        Intent intent = new Intent(this, BindOthersActivity.class);
        intent.putExtra("mode", 2);
        ActivityUtil.start(this, intent);
    }

    public void onClickServiceChart1(View view) {
        // Opens the service chat by channel key; initViews shows the matching row only when its
        // SdkConfig switch is on.
        QCPlatform.getInstance().openServiceChat("qiyu");
    }

    public void onClickServiceChart2(View view) {
        QCPlatform.getInstance().openServiceChat("aihelp");
    }

    public void onClickServiceChart3(View view) {
        // Opens worksheetUrl directly; initViews shows this row only when that URL is non-empty
        // and worksheetSwitch is on.
        ActivityUtil.openWebView(SdkConfig.worksheetUrl, getString(R.string.qc_sub_bind_chart_service), this);
    }

    @Override
    public void initSuccess() {
    }

    @Override
    public void initFail() {
    }

    @Override
    public void checkPrivacySuccess() {
    }

    @Override
    public void checkPrivacyFail() {
    }

    @Override
    public void onLoginSuccess(JSONObject params) {
    }

    @Override
    public void onLoginFail() {
    }

    @Override
    public void onLoginCancel() {
    }

    @Override
    public void onBindAccountSuccess(JSONObject params) {
    }

    @Override
    public void onLogoutSuccess(JSONObject params) {
    }

    @Override
    public void sendShareCallback(JSONObject results) {
    }

    @Override
    public void fbSharePhotoCallback(JSONObject results) {
    }

    @Override
    public void fbShareLinkCallback(JSONObject results) {
    }

    @Override
    public void lineShareCallback(JSONObject results) {
    }

    @Override
    public void tiktokShareCallback(JSONObject results) {
    }

    @Override
    public void twShareLinkCallback(JSONObject results) {
    }

    @Override
    public void iabPurchaseCallback(JSONObject results) {
    }

    @Override
    public void onServiceMsgUnreadCountChanged(int count) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // setContentView inflates fresh views, so initViews looks the cached TextViews up again
        // and the panels are redrawn from currentMode, keeping the chosen tab across the change.
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.qc_activity_bind);
        initViews();
        updateBindViews(currentMode);
    }
}
