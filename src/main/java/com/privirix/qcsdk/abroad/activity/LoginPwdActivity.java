/*
 * Runs a password login screen. It reads an account and a password from two inputs, checks them
 * locally, and passes them to LoginHelper.INSTANCE with both remember flags set. Saved credentials
 * come from AccountManager.INSTANCE: the screen prefills the last cache entry, and the dropdown
 * lists entries from last to first. The dropdown is a PopupWindow built on first use around
 * AccountAdapter, which reads the shared cache on every call instead of holding its own copy.
 * Registration runs as a child activity under request code 22, and its result fills both inputs.
 */
package com.privirix.qcsdk.abroad.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.billing.AccountInfo;
import com.privirix.qcsdk.billing.AccountManager;
import com.privirix.qcsdk.billing.LoginHelper;
import com.privirix.qcsdk.util.ActivityUtil;

import java.util.regex.Pattern;

public class LoginPwdActivity extends QCBaseActivity {
    public static final int DEFAULT_INDEX = 0;
    public LayoutInflater inflater = null;
    /**
     * Stays null until the spinner is first tapped while accounts are cached; the adapter's row
     * handlers only run inside this popup, so it exists by then.
     */
    public PopupWindow accountPopup = null;
    public AccountAdapter accountAdapter = null;
    public View accountLayout = null;
    public EditText accountInput = null;
    public TextView messageText = null;
    public EditText passwordInput = null;
    public ImageButton accountSpinner = null;

    /*------------------- override methods ------------------*/


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activity_login_pwd);
        ActivityUtil.addActivity(this);

        accountLayout = findViewById(R.id.acct_layout);
        messageText = findViewById(R.id.tvMsg);
        accountInput = findViewById(R.id.input_account);
        // The hint under the account input shows only while that input has focus; INVISIBLE rather
        // than GONE keeps its space, so the form does not shift.
        accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                messageText.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
            }
        });
        passwordInput = findViewById(R.id.input_secure);
        accountSpinner = findViewById(R.id.account_spinner);
        // These base-class fields must be set here, because the inherited dismissDialog and
        // onResume use them.
        progressBar = findViewById(R.id.progress_bar);
        contentView = findViewById(android.R.id.content);

        setupPasswordToggle();

        // The inflater must exist before the adapter's getView runs, since getView inflates rows
        // with it.
        inflater = LayoutInflater.from(this);
        accountAdapter = new AccountAdapter();

        AccountManager manager = AccountManager.INSTANCE;
        int len = manager.getCachedAccountCount();
        // With 3 cached entries, index 2 supplies both the name and the password.
        if (len > 0) {
            // fill in the most recently cached account
            len = len - 1;
            accountInput.setText(manager.getCachedAccountName(len));
            passwordInput.setText(manager.getCachedAccountPassword(len));
        }
    }

    @Override
    public void onDestroy() {
        // Changes made to the cache on this screen, such as deletions from the dropdown, are
        // written out by the save below.
        super.onDestroy();
        //保存以缓存的账号数据
        AccountManager.INSTANCE.saveCachedAccounts();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once a login type other than None is recorded, returning to this screen closes it.
        if (AccountManager.INSTANCE.getLoginType() != AccountInfo.LoginType.None) {
            ActivityUtil.finish(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The progress bar is hidden for every result, whatever its request or result code.
        progressBar.setVisibility(View.GONE);
        // 22 matches the request code used by onClickToRegisterBtn, and
        // RegisterActivity.finishWithResult supplies the account and password extras read here.
        if (requestCode == 22 && resultCode == Activity.RESULT_OK) {
            String account = data.getStringExtra("account");
            String password = data.getStringExtra("password");
            accountInput.setText(account);
            passwordInput.setText(password);
        }
    }

    @Override
    public void onClickBackButton(View view) {
        super.onClickBackButton(view);
    }

    @Override
    public void onClickBlank(View view) {
        super.onClickBlank(view);
        // Clearing focus from the account input also hides messageText, through the focus listener
        // set in onCreate.
        accountInput.clearFocus();
        passwordInput.clearFocus();
    }

    /*------------------click methods --------------------*/

    public void onClickForgetPassword(View view) {
        ActivityUtil.start(this, ChangePwdActivity.class);
    }

    /**
     * Callback for register button
     */
    public void onClickToRegisterBtn(View view) {
        Intent intent = new Intent(this, RegisterActivity.class);
        startActivityForResult(intent, 22);
        contentView.setVisibility(View.VISIBLE);
        // Passing 0 for both animations switches screens with no transition.
        overridePendingTransition(0, 0);
    }

    public void onClickNormalLogin(View view) {
        String account, password;
        account = accountInput.getText().toString();
        password = passwordInput.getText().toString();

        // The password field is flagged before the account check runs, so a tap with both fields
        // empty marks both.
        passwordInput.setSelected(TextUtils.isEmpty(password));
        if (TextUtils.isEmpty(account)) {
            ActivityUtil.showToast(getString(R.string.qc_login_hint_input_account));
            accountInput.setSelected(true);
            return;
        }

        if (TextUtils.isEmpty(password)){
            ActivityUtil.showToast(getString(R.string.qc_hint_input_password));
            return;
        }

        // The account passes if it matches either pattern: an email-shaped address, or 6 to 32
        // letters, digits and @ _ . - characters. For example, "player_01" passes the second
        // pattern, while "ab" is too short and has no @, so it fails both.
        if (!Pattern.matches("^[_A-Za-z0-9\\+-]+(\\.[_A-Za-z0-9-]+)*@[a-zA-Z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", account)
                && !Pattern.matches("^[0-9A-Za-z@_.-]{6,32}$", account)){
            accountInput.setSelected(true);
            ActivityUtil.showToast(getString(R.string.qc_login_hint_input_account2));
            return;
        }

        // Clears any earlier error mark now that the account has passed both checks.
        accountInput.setSelected(false);

        //login with password
        AccountInfo params = new AccountInfo();
        params.loginType = AccountInfo.LoginType.Normal;
        params.name = account;
        params.credential = password;
        // This path always remembers the account and its password.
        params.rememberAccount = true;
        params.savePassword = true;
        LoginHelper.INSTANCE.loginWithCredentials(this, params, false);
        // The base class's dismissDialog hides this bar again.
        progressBar.setVisibility(View.VISIBLE);
        // This hides the keyboard and clears focus from both inputs.
        onClickBlank(view);
    }


    /**
     * Callback for account spinner button
     */
    public void onClickPopupAccountList(View view) {
        AccountManager manager = AccountManager.INSTANCE;
        //没有已缓存的账号
        if (manager.getCachedAccountCount() == 0) {
            // With nothing cached, a tap only flips the spinner's selected state and no popup is
            // built.
            accountSpinner.setSelected(!accountSpinner.isSelected());
            return;
        }

        //列表弹框初始化
        if (accountPopup == null) {
            // The ListView and popup are built once and reused. The popup width is read from
            // accountLayout at this moment, so it matches that row's width on the first tap.
            ListView listView = new ListView(this);
            listView.setPadding(0, 4, 0, 0);
            Drawable drawable;
            // Context.getDrawable exists from API 21, so older versions go through Resources.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = this.getDrawable(R.drawable.qc_acct_listview_divider);
            } else {
                drawable = getResources().getDrawable(R.drawable.qc_acct_listview_divider);
            }
            listView.setDivider(drawable);
            listView.setDividerHeight(1);
            listView.setAdapter(accountAdapter);

            // Passing true makes the popup focusable, so it takes touches and a tap outside
            // dismisses it.
            accountPopup = new PopupWindow(listView, accountLayout.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            accountPopup.setBackgroundDrawable(ActivityUtil.getDrawable(this, R.drawable.qc_drawable_pop_list_bg));
            accountPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Dismissing resets the arrow's vertical scale to 1, which undoes the -1 flip
                    // applied when the popup is shown, and reapplies full-screen mode.
                    accountSpinner.setScaleY(1);
                    ActivityUtil.fullScreenMode(LoginPwdActivity.this);
                }
            });
        }

        // A tap while the popup is already open does nothing.
        if (accountPopup.isShowing()) {
            return;
        }
        if (manager.getCachedAccountCount() == 0) {
            accountAdapter.notifyDataSetChanged();
            accountPopup.dismiss();
            return;
        }

        //弹出列表并调整箭头的朝向
        double totalCount = accountAdapter.getCount();
        //能够显示的最大item数量
        double MaxDisplayCount = 3;
        // The height is the row count times the account input's height, capped at 3.5 rows. For
        // example, 2 accounts give 2h and 5 accounts give 3.5h; the cast drops any fraction of a
        // pixel.
        if (totalCount > MaxDisplayCount) {
            totalCount = MaxDisplayCount + 0.5;
        }
        accountPopup.setHeight((int) (totalCount * accountInput.getHeight()));
        accountPopup.showAsDropDown(accountLayout, 0, 0);
        // A vertical scale of -1 mirrors the arrow while the list is open.
        accountSpinner.setScaleY(-1);
    }

    /*-------------------private methods---------------------*/

    public final void setupPasswordToggle() {
        // The toggle's selected state tracks whether the password is visible. When unselected, a
        // tap shows plain text and selects the toggle; the next tap hides the text again.
        final ImageView toggleView = findViewById(R.id.iv_qc_show_pwd);
        toggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected = toggleView.isSelected();
                TransformationMethod method = !selected ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance();
                passwordInput.setTransformationMethod(method);
                // This puts the cursor back at the end of the text after the transformation is
                // swapped.
                passwordInput.setSelection(passwordInput.getText().toString().length());
                toggleView.setSelected(!selected);
            }
        });
    }


    /**
     * Lists cached accounts in reverse cache order, so position 0 is the last cache entry. Each
     * method reads AccountManager.INSTANCE directly, so notifyDataSetChanged after a cache change
     * is enough to refresh the list.
     */
    public class AccountAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            int len = AccountManager.INSTANCE.getCachedAccountCount();
            // An empty cache still reports one row, and getItemId gives that row -1.
            return len <= 0 ? 1 : len;
        }

        @Override
        public Object getItem(int position) {
            AccountManager manager = AccountManager.INSTANCE;
            int len = manager.getCachedAccountCount();
            if (position < len) {
                // With 3 entries, position 0 maps to cache index 2 and position 2 maps to index 0;
                // positions past the cache give an empty string.
                return manager.getCachedAccountName(len - 1 - position);
            } else {
                return "";
            }
        }

        @Override
        public long getItemId(int position) {
            // The id is the cache index, using the same reverse mapping as getItem.
            return AccountManager.INSTANCE.getCachedAccountCount() - 1 - position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            AccountViewHolder holder;
            // Recycled rows keep their child views in an AccountViewHolder tag, so findViewById
            // runs only when a row is first inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.qc_list_item_cache_account, null);
                holder = new AccountViewHolder();
                holder.accountText = convertView.findViewById(R.id.itemAccount);
                holder.deleteButton = convertView.findViewById(R.id.btnDeleteItem);
                convertView.setTag(holder);
            } else {
                holder = (AccountViewHolder) convertView.getTag();
            }

            // Each bind captures the cache index, so both click handlers act on the entry this row
            // showed; rebinding after a change installs fresh handlers.
            final int index = (int) getItemId(position);
            final String accountName = AccountManager.INSTANCE.getCachedAccountName(index);
            holder.accountText.setText(accountName);
            holder.accountText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking a row fills both inputs with that entry's name and cached password,
                    // then closes the popup.
                    accountInput.setText(accountName);
                    passwordInput.setText(AccountManager.INSTANCE.getCachedAccountPassword(index));
                    accountPopup.dismiss();
                }
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // index is below 0 only for the placeholder row of an empty cache, and that
                    // row just closes the popup.
                    if (index >= 0) {
                        // The row is removed straight from the public cachedAccounts list;
                        // onDestroy saves the change.
                        AccountManager manager = AccountManager.INSTANCE;
                        //删除账号
                        manager.cachedAccounts.remove(index);
                        //告知适配器删除这条数据
                        notifyDataSetChanged();
                        //更新列表视图
                        int count = manager.getCachedAccountCount();
                        if (count == 0) {
                            accountPopup.dismiss();
                        } else {
                            // Uses the same 3.5-row cap as onClickPopupAccountList, through
                            // update, so the open popup resizes in place. Going from 4 entries to
                            // 3 shrinks it from 3.5 rows to 3.
                            double totalCount = accountAdapter.getCount();
                            double displayCount = 3;
                            if (totalCount > displayCount) {
                                totalCount = displayCount + 0.5;
                            }
                            accountPopup.update(accountLayout.getWidth(), (int) (totalCount * accountInput.getHeight()));
                        }
                    } else {
                        accountPopup.dismiss();
                    }
                }
            });
            return convertView;
        }
        public class AccountViewHolder {
            public TextView accountText;
            public ImageButton deleteButton;
        }
    }

}
