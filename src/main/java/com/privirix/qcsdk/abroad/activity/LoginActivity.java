/*
 * Handles login by account name and password, with a tab that switches to third-party and guest
 * login. onCreate fills the fields from the cached account at the highest index and picks the tab
 * from the "mode" intent extra. A password login checks the input, then passes an AccountInfo to
 * LoginHelper; third-party and guest taps call AccountManager.login. A dropdown lists the cached
 * accounts in reverse index order, and picking one fills both fields. Deleting one removes it from
 * AccountManager.cachedAccounts, and onDestroy saves that cache. Registration returns its
 * credentials through request code 22, and onResume closes the screen once a login type other than
 * None is set.
 */
package com.privirix.qcsdk.abroad.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.billing.AccountInfo;
import com.privirix.qcsdk.billing.AccountManager;
import com.privirix.qcsdk.billing.CallbackRegistry;
import com.privirix.qcsdk.billing.FacebookHelper;
import com.privirix.qcsdk.billing.GoogleSignInHelper;
import com.privirix.qcsdk.billing.LoginHelper;
import com.privirix.qcsdk.billing.SdkConfig;
import com.privirix.qcsdk.billing.TwitterDelegate;
import com.privirix.qcsdk.util.ActivityUtil;

import java.util.regex.Pattern;

/**
 * 登录界面
 */
public class LoginActivity extends QCBaseActivity {

    public LayoutInflater inflater = null;
    /**
     * Created on the first tap of the dropdown arrow and reused afterwards, so its width is fixed
     * from that first tap.
     */
    public PopupWindow popupWindow = null;
    public AccountAdapter accountAdapter = null;
    /** 子布局 */
    public View accountLayout = null;
    /** 输入框 */
    public EditText accountInput = null;
    /**
     * Hint text that is visible only while the account field has focus, driven by the focus
     * listener in onCreate.
     */
    public TextView messageText = null;
    public TextView passwordInput = null;
    public CheckBox rememberCheckBox = null;
    /** 展开箭头 */
    public ImageButton accountSpinner = null;
    /** 0=普通登录，1=第三方登录 */
    public int loginMode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activity_pwd_login);
        ActivityUtil.addActivity(this);

        //子容器
        accountLayout = findViewById(R.id.acct_layout);
        //提示文本
        messageText = findViewById(R.id.tvMsg);
        //账号输入栏
        accountInput = findViewById(R.id.input_account);
        // Clearing focus, as onClickBlank does, therefore also hides the hint.
        accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                messageText.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
            }
        });
        //密码输入栏
        passwordInput = findViewById(R.id.input_secure);
        //复选框
        rememberCheckBox = findViewById(R.id.checkbox);
        //展开箭头
        accountSpinner = findViewById(R.id.account_spinner);
        //进度条
        progressBar = findViewById(R.id.progress_bar);
        contentView = findViewById(android.R.id.content);
        //第三方登录
        findViewById(R.id.layout_fb_login).setVisibility(SdkConfig.facebookEnabled ? View.VISIBLE : View.GONE);

        findViewById(R.id.layout_google_login).setVisibility(SdkConfig.googleEnabled ? View.VISIBLE : View.GONE);

        findViewById(R.id.layout_twitter_login).setVisibility(SdkConfig.twitterEnabled ? View.VISIBLE : View.GONE);

        // Unlike the other three rows, the guest row depends only on TYPE_ALERT being nonzero;
        // guestSwitch is not checked here.
        findViewById(R.id.layout_guest_login).setVisibility(SdkConfig.TYPE_ALERT != 0 ? View.VISIBLE : View.GONE);

        //load ui resource
        inflater = LayoutInflater.from(this);

        accountAdapter = new AccountAdapter();

        //在界面中加载缓存账号密码
        AccountManager manager = AccountManager.INSTANCE;
        //获得账号个数
        int cachedCount = manager.getCachedAccountCount();
        // Fills the fields from the highest-index cached entry, which the dropdown also lists
        // first; with 3 cached accounts that is index 2.
        if (cachedCount > 0) {
            //获得上一个账号的索引
            int lastCachedIndex = cachedCount -1;
            //对输入栏中填写账号密码
            accountInput.setText(manager.getCachedAccountName(lastCachedIndex));
            passwordInput.setText(manager.getCachedAccountPassword(lastCachedIndex));
        }

        //获得登录模式 0=用户名输入，1=第三方登录
        loginMode = getIntent().getIntExtra("mode", 0);
        showLoginMode(loginMode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saves the account cache when the screen is destroyed, so deletions made in the dropdown
        // are kept.
        AccountManager.INSTANCE.saveCachedAccounts();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        //检查是否完成登录
        if (AccountManager.INSTANCE.getLoginType() != AccountInfo.LoginType.None){
            ActivityUtil.finish(this);
        }
    }

    /** 用于显示页面 */
    public final void showLoginMode(int mode){
        // tab button and lines
        View accountBtn     = findViewById(R.id.btn_switch_pwd_login);  //用户名登录显示切换按钮
        View accountLine    = findViewById(R.id.under_line_pwd_login);  //用户名登录下划线
        View thirdPartyBtn  = findViewById(R.id.btn_switch_trd_login);  //第三方登录显示切换按钮
        View thirdPartyLine = findViewById(R.id.under_line_trd_login);  //第三方登录下划线
        // contents
        View accountContent     = findViewById(R.id.sub_layout_acct);   //用户名登录容器
        View thirdPartyContent  = findViewById(R.id.sub_layout_trd);    //第三方登录容器

        //显示不同组件
        if (mode == 0){
            //显示用户名登录栏
            accountContent.setVisibility(View.VISIBLE);
            thirdPartyContent.setVisibility(View.GONE);
            // The active tab's button is disabled so tapping it again does nothing, and only its
            // underline is shown. INVISIBLE keeps the other underline's space.
            accountBtn.setEnabled(false);
            accountLine.setVisibility(View.VISIBLE);
            thirdPartyBtn.setEnabled(true);
            thirdPartyLine.setVisibility(View.INVISIBLE);

        } else {
            //显示第三方登录栏
            accountContent.setVisibility(View.GONE);
            thirdPartyContent.setVisibility(View.VISIBLE);
            accountBtn.setEnabled(true);
            accountLine.setVisibility(View.INVISIBLE);
            thirdPartyBtn.setEnabled(false);
            thirdPartyLine.setVisibility(View.VISIBLE);
        }

        // Switching tabs closes any open account dropdown.
        if ((popupWindow != null) && popupWindow.isShowing()){
            popupWindow.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Every result is passed to all three sign-in helpers, and then the spinner is hidden
        // whatever the outcome.
        GoogleSignInHelper.getInstance().onActivityResult(this, requestCode, resultCode, intent);
        FacebookHelper.getInstance().onActivityResult(requestCode, resultCode, intent);
        TwitterDelegate.getInstance().onActivityResult(requestCode, resultCode, intent);

        progressBar.setVisibility(View.GONE);

        // Code 22 is the one onClickToRegisterBtn uses; on RESULT_OK, the new account's name and
        // password are copied into the fields so the user can log in at once.
        if (requestCode == 22 && resultCode == Activity.RESULT_OK){
            //back from register
            String account = intent.getStringExtra("account");
            String password = intent.getStringExtra("password");

            accountInput.setText(account);
            passwordInput.setText(password);

        }
    }

    @Override
    public void onClickBackButton(View view) {
        super.onClickBackButton(view);

        CallbackRegistry.getCallback().onLoginCancel();
    }

    @Override
    public void onClickBlank(View view) {
        super.onClickBlank(view);
        //清除焦点
        accountInput.clearFocus();
        passwordInput.clearFocus();
    }

    /**
     * 切换复选框选中状态
     */
    public void onClickCheckBox(View view){
        //按钮标志位变反，相当于用户点击
        rememberCheckBox.setChecked(!rememberCheckBox.isChecked());
    }

    public void onClickFacebookSignIn(View view){
        AccountManager.INSTANCE.login(this, AccountInfo.LoginType.Facebook, false);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void onClickGoogleSignIn(View view){
        AccountManager.INSTANCE.login(this, AccountInfo.LoginType.Google, false);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * 忘记密码
     */
    public void onClickForgetPassword(View view){
        ActivityUtil.start(this, ChangePwdActivity.class);
    }

    public void onClickGuestLogin(View view){
        AccountManager.INSTANCE.login(this, AccountInfo.LoginType.Guest, false);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * 账号密码登录
     */
    public void onClickNormalLogin(View view){
        String account = accountInput.getText().toString();
        String password = passwordInput.getText().toString();
        // The password field is marked selected when it is empty and unmarked otherwise, even if
        // the account field is what fails later.
        passwordInput.setSelected(TextUtils.isEmpty(password));
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)){
            //校验账号格式
            if (!Pattern.matches("^[0-9A-Za-z@_.-]{6,32}$", account)){
                accountInput.setSelected(true);
                ActivityUtil.showToast(getString(R.string.qc_err_acct_format_illegal));
                return;
            }
            accountInput.setSelected(false);
            AccountInfo info = new AccountInfo();
            info.loginType = AccountInfo.LoginType.Normal;
            info.name = account;
            info.credential = password;
            // The account is always stored; the password only while the remember box is checked.
            info.rememberAccount = true;
            info.savePassword = rememberCheckBox.isChecked();
            // Only a password login goes through LoginHelper with a full AccountInfo; the other
            // methods call AccountManager.login with just a LoginType.
            LoginHelper.INSTANCE.loginWithCredentials(this, info, false);
            progressBar.setVisibility(View.VISIBLE);
            // Clears focus from both fields after the login request has been sent.
            onClickBlank(view);
            return;
        }
        // Reached when either field is empty; the account field is marked selected in that case
        // too.
        ActivityUtil.showToast(getString(R.string.qc_hint_input_acct_pwd));
        accountInput.setSelected(true);
    }

    public void onClickPopupAccountList(View view){
        if (popupWindow == null){

            //初始化popupWindow
            ListView listView = new ListView(this);
            //设置间隔
            listView.setPadding(0, 4, 0, 0);
            listView.setAdapter(accountAdapter);
            // The popup is focusable and as wide as accountLayout is when it is first created.
            popupWindow = new PopupWindow(listView, accountLayout.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setBackgroundDrawable(ActivityUtil.getDrawable(this, R.drawable.qc_drawable_pop_list_bg));
            //监听关闭事件
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    //恢复图标
                    accountSpinner.setScaleY(1);
                    //恢复屏幕
                    ActivityUtil.fullScreenMode(LoginActivity.this);
                }
            });

        }

        if (!popupWindow.isShowing()){
            // The height is rows times the account field's height, capped at 3.5 rows so a partly
            // shown row hints at scrolling. For example, 5 accounts and a 120 px field give 3.5 *
            // 120 = 420 px, and 2 accounts give 240 px.
            double count = accountAdapter.getCount();
            if (count > 3){
                count = 3.5;
            }
            popupWindow.setHeight((int)(count * accountInput.getHeight()));
            popupWindow.showAsDropDown(accountLayout, 0, 0);

            //绘制图标
            accountSpinner.setScaleY(-1);
        }
    }

    public  void onClickPwdLoginSwitchBtn(View view){
        //切换至用户名登录
        showLoginMode(0);
    }

    public void onClickTrdLoginSwitchBtn(View view){
        //切换至第三方登录
        showLoginMode(1);
    }


    public void onClickTwitterSignIn(View view){
        AccountManager.INSTANCE.login(this, AccountInfo.LoginType.Twitter, false);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void onClickToRegisterBtn(View view){
        //跳转至注册
        Intent intent = new Intent(this, RegisterActivity.class);
        // Request code 22 is matched in onActivityResult to read back the registered credentials.
        this.startActivityForResult(intent, 22);
        contentView.setVisibility(View.VISIBLE);
        // Passing 0 and 0 turns off the transition animation to the register screen.
        overridePendingTransition(0, 0);
    }

    //账号列表
    public class AccountAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Returns at least 1, so an empty cache still shows one row in the dropdown.
            int n = AccountManager.INSTANCE.getCachedAccountCount();
            return (n > 0) ? n : 1;
        }

        @Override
        public Object getItem(int position) {
            String ret = "";
            AccountManager cache = AccountManager.INSTANCE;
            int n = cache.getCachedAccountCount();
            // Positions run in reverse: with 3 cached accounts, position 0 maps to index 2. A
            // position past the end gives an empty string.
            if (position < n){
                ret = cache.getCachedAccountName(n - 1 - position);
            }
            return ret;
        }

        @Override
        public long getItemId(int position) {
            // This id is used as the cache index; with an empty cache, position 0 gives -1, which
            // the delete handler checks for.
            return AccountManager.INSTANCE.getCachedAccountCount() - 1 - position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AccountViewHolder viewHolder;
            // Reuses the holder stored in the tag of a recycled row so findViewById runs only once
            // per new row.
            if (convertView == null){
                //加载新布局的Item
                convertView = inflater.inflate(R.layout.qc_list_item_cache_account, null);

                viewHolder = new AccountViewHolder();
                viewHolder.accountText = convertView.findViewById(R.id.itemAccount);
                viewHolder.deleteButton = convertView.findViewById(R.id.btnDeleteItem);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (AccountViewHolder) convertView.getTag();
            }

            //列表倒序显示缓存账号
            final int index = (int) getItemId(position);

            final String account = AccountManager.INSTANCE.getCachedAccountName(index);
            //填入账号
            viewHolder.accountText.setText(account);
            //当点击account时，填入输入框中
            viewHolder.accountText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    accountInput.setText(account);
                    // Fills the name and password from the same cache index this row was built
                    // for, then closes the dropdown.
                    passwordInput.setText(AccountManager.INSTANCE.getCachedAccountPassword(index));
                    popupWindow.dismiss();
                }
            });
            //添加点击事件
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A real entry is removed from the cache and the list refreshes. The popup is
                    // resized with the same 3.5-row cap used when it opens. For the placeholder
                    // row, index -1, the popup is just closed.
                    if (index >= 0){
                        AccountManager.INSTANCE.cachedAccounts.remove(index);
                        notifyDataSetChanged();
                        double count = accountAdapter.getCount();
                        if (count > 3){
                            count = 3.5;
                        }
                        popupWindow.update(accountInput.getWidth(), (int)(count * accountInput.getHeight()));
                    } else {
                        popupWindow.dismiss();
                    }
                }
            });

            return convertView;
        }

        // 账号列表main_item,专门用来放内部的view
        public class AccountViewHolder{
            public TextView accountText;
            public ImageButton deleteButton;
        }
    }
}
