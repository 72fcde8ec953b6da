/*
 * Builds the login choice screen and starts whichever login method the user taps. When
 * SdkConfig.configVersion is nonzero, it builds a LoginButtonInfo for each enabled method, sorts
 * them by order, and lays them out. The first three become full-width rows in centerField; a
 * fourth and fifth go into the two compact slots below a divider. When configVersion is zero, it
 * only shows or hides the fixed sections of the layout. Third-party and guest taps call
 * AccountManager.login and show the progress bar, which onActivityResult hides. onResume closes
 * the screen once AccountManager reports a login type other than None.
 */
package com.privirix.qcsdk.abroad.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.billing.AccountInfo;
import com.privirix.qcsdk.billing.AccountManager;
import com.privirix.qcsdk.billing.CallbackRegistry;
import com.privirix.qcsdk.billing.FacebookHelper;
import com.privirix.qcsdk.billing.GoogleSignInHelper;
import com.privirix.qcsdk.billing.SdkConfig;
import com.privirix.qcsdk.billing.TwitterDelegate;
import com.privirix.qcsdk.util.ActivityUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 新的登录界面
 */

public class Login2Activity extends QCBaseActivity{
    /**LoginLayout容器*/
    public LinearLayout centerField;
    /**下划线容器*/
    public LinearLayout underLineLinear;
    /**下划线分割文本*/
    public LinearLayout underOrLinear;
    /**Twitter登录布局*/
    public LinearLayout twitterLoginLayout;
    /**游客登录布局*/
    public LinearLayout guestLoginLayout;
    /**用于填充Layout*/
    public LayoutInflater inflater = null;

    /**登录按钮资源*/
    public class LoginButtonInfo{
        /**
         * String resource for the text of a full-width row; the compact slots use shortTitleRes
         * instead.
         */
        public int titleRes;
        public int textColorRes;
        /**
         * Sort key taken from an SdkConfig constant; the lowest value is laid out first, so it
         * decides which method lands in a row and which in a compact slot.
         */
        public int order;
        public int iconRes;
        public int backgroundRes;
        /**
         * Shorter label, used only when the entry is placed in one of the two compact slots at
         * index 3 or 4.
         */
        public int shortTitleRes;
        /**
         * Attached to the row or slot that shows this entry, so a tap runs the matching onClick*
         * method of this activity.
         */
        public View.OnClickListener clickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activity_login);
        ActivityUtil.addActivity(this);

        //获得容器
        centerField = findViewById(R.id.center_field);
        underLineLinear = findViewById(R.id.under_line_linear);
        underOrLinear = findViewById(R.id.under_or_linear);
        twitterLoginLayout = findViewById(R.id.twitter_login_layout);
        guestLoginLayout = findViewById(R.id.guest_login_layout);
        //获得进度条和桌面
        progressBar = findViewById(R.id.progress_bar);
        contentView = findViewById(android.R.id.content);
        //获得LayoutInflater
        inflater = LayoutInflater.from(Login2Activity.this);

      // A nonzero configVersion selects the generated, sorted button list; zero keeps the static
      // layout and only toggles visibility in the else branch.
      if (SdkConfig.configVersion != 0){
          //新的登录界面

          //按钮信息的列表
          ArrayList<LoginButtonInfo> list = new ArrayList<>();
          // The account (password) entry depends only on SdkConfig.initialized; tapping it opens
          // LoginPwdActivity instead of calling AccountManager.login.
          if (SdkConfig.initialized) {
              //账号登录
              LoginButtonInfo qcLoginBtn = new LoginButtonInfo();
              qcLoginBtn.backgroundRes = R.drawable.qc_drawable_3rd_login_btn;
              qcLoginBtn.order = SdkConfig.TYPE_PROMPT;
              qcLoginBtn.iconRes = R.drawable.gl_circle_logo;
              qcLoginBtn.titleRes = R.string.qc_login_btn_txt;
              qcLoginBtn.textColorRes = R.color.qc_white;
              qcLoginBtn.shortTitleRes = R.string.qc_txt_sdk;
              qcLoginBtn.clickListener = new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      onClickPwdLogin(v);
                  }
              };
              list.add(qcLoginBtn);
          }

          if (SdkConfig.googleEnabled) {
              //google登录
              LoginButtonInfo googleLoginBtn = new LoginButtonInfo();
              googleLoginBtn.backgroundRes = R.drawable.qc_drawable_1rd_login_btn;
              googleLoginBtn.order = SdkConfig.TYPE_WARNING;
              googleLoginBtn.iconRes = R.drawable.googleg_standard_color_18;
              googleLoginBtn.titleRes = R.string.qc_google_login_btn_txt;
              googleLoginBtn.textColorRes = R.color.qc_color_normal_text;
              googleLoginBtn.shortTitleRes = R.string.qc_google;
              googleLoginBtn.clickListener = new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      onClickGoogleSignIn(v);
                  }
              };
              list.add(googleLoginBtn);
          }

          if (SdkConfig.facebookEnabled) {
              //facebook登录
              LoginButtonInfo facebookLoginBtn = new LoginButtonInfo();
              facebookLoginBtn.backgroundRes = R.drawable.qc_drawable_1rd_login_btn;
              facebookLoginBtn.order = SdkConfig.TYPE_INFO;
              facebookLoginBtn.iconRes = R.drawable.qc_facebook_logo;
              facebookLoginBtn.titleRes = R.string.qc_facebook_login_btn_txt;
              facebookLoginBtn.textColorRes = R.color.qc_color_normal_text;
              facebookLoginBtn.shortTitleRes = R.string.qc_facebook;
              facebookLoginBtn.clickListener = new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      onClickFacebookSignIn(v);
                  }
              };
              list.add(facebookLoginBtn);
          }

          if (SdkConfig.twitterEnabled) {
              //Twitter登录
              LoginButtonInfo twitterLoginBtn = new LoginButtonInfo();
              twitterLoginBtn.backgroundRes = R.drawable.qc_drawable_1rd_login_btn;
              twitterLoginBtn.order = SdkConfig.TYPE_ERROR;
              twitterLoginBtn.iconRes = R.drawable.qc_twitte_blue;
              twitterLoginBtn.titleRes = R.string.qc_tw_login_btn_txt;
              twitterLoginBtn.textColorRes = R.color.qc_color_normal_text;
              twitterLoginBtn.shortTitleRes = R.string.qc_tw;
              twitterLoginBtn.clickListener = new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      onClickTwitterSignIn(v);
                  }
              };
              list.add(twitterLoginBtn);
          }

          // Guest login needs both guestSwitch and a nonzero TYPE_ALERT; the static branch uses
          // the same test.
          if (SdkConfig.guestSwitch && SdkConfig.TYPE_ALERT != 0) {
              //游客登录
              LoginButtonInfo guestLoginBtn = new LoginButtonInfo();
              guestLoginBtn.backgroundRes = R.drawable.qc_drawable_1rd_login_btn;
              guestLoginBtn.order = SdkConfig.TYPE_SUCCESS;
              guestLoginBtn.iconRes = R.drawable.qc_guest;
              guestLoginBtn.titleRes = R.string.qc_btn_guest_login;
              guestLoginBtn.textColorRes = R.color.qc_color_normal_text;
              guestLoginBtn.shortTitleRes = R.string.qc_guest;
              guestLoginBtn.clickListener = new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      onClickGuestLogin(v);
                  }
              };
              list.add(guestLoginBtn);
          }

          //根据order进行排序
          Collections.sort(list, new Comparator<LoginButtonInfo>() {
              @Override
              public int compare(LoginButtonInfo o1, LoginButtonInfo o2) {
                  return  o1.order - o2.order;
              }
          });

          // With no method enabled, the screen keeps the views the layout file put in centerField
          // and shows only a toast.
          if (list.size() <= 0){
              ActivityUtil.showToast("login page layout err");
              return;
          }

          // Clears the views the layout file placed in centerField, so only the generated rows
          // remain.
          centerField.removeAllViews();
          //当配置的登录方法大于3个时，显示前3个，第四个游客登录的位置是twitter
          if (list.size()>3){
              for (int i = 0; i<3; i++) {
                  // attachToRoot is false so the row gets centerField's layout params; it is
                  // attached by the addView call below.
                  View view = inflater.inflate(R.layout.item_login_layout, centerField, false);
                  LinearLayout layout = view.findViewById(R.id.m_item_login_layout);
                  ImageView logo = view.findViewById(R.id.item_img_login_layout);
                  TextView title = view.findViewById(R.id.item_text_login_layout);

                  //添加信息
                  title.setText(getString(list.get(i).titleRes));
                  title.setTextColor(getResources().getColor(list.get(i).textColorRes));
                  logo.setImageResource(list.get(i).iconRes);
                  layout.setBackgroundResource(list.get(i).backgroundRes);
                  layout.setOnClickListener(list.get(i).clickListener);
                  centerField.addView(view);


              }
              //从下标3开始是twitter或者游客登录
              ImageView twitterLoginImg = findViewById(R.id.twitter_login_img);
              TextView twitterLoginText = findViewById(R.id.twitter_login_text);
              twitterLoginImg.setImageResource(list.get(3).iconRes);
              twitterLoginText.setText(list.get(3).shortTitleRes);
              twitterLoginLayout.setOnClickListener(list.get(3).clickListener);
              twitterLoginLayout.setVisibility(View.VISIBLE);
              // INVISIBLE rather than GONE keeps the second slot's space, so the first slot keeps
              // its position when only four entries exist.
              guestLoginLayout.setVisibility(View.INVISIBLE);

              //游客登录，在btn数量为5时显示
              if (list.size()==5){
                  ImageView guestLoginImg = findViewById(R.id.guest_login_img);
                  TextView guestLoginText = findViewById(R.id.guest_login_text);
                  guestLoginImg.setImageResource(list.get(4).iconRes);
                  guestLoginText.setText(list.get(4).shortTitleRes);
                  guestLoginLayout.setOnClickListener(list.get(4).clickListener);
                  guestLoginLayout.setVisibility(View.VISIBLE);
              }
              //显示分割文本
              underLineLinear.setVisibility(View.VISIBLE);
              underOrLinear.setVisibility(View.VISIBLE);

          }else {
              //不加入 下划线 和 or
              underLineLinear.setVisibility(View.GONE);
              underOrLinear.setVisibility(View.GONE);
              for (int i = 0; i < list.size(); i++) {
                  View item = inflater.inflate(R.layout.item_login_layout, centerField, false);
                  LinearLayout layout = item.findViewById(R.id.m_item_login_layout);
                  ImageView logo = item.findViewById(R.id.item_img_login_layout);
                  TextView title = item.findViewById(R.id.item_text_login_layout);
                  //添加信息
                  title.setText(getString(list.get(i).titleRes));
                  title.setTextColor(getResources().getColor(list.get(i).textColorRes));
                  logo.setImageResource(list.get(i).iconRes);
                  layout.setBackgroundResource(list.get(i).backgroundRes);
                  layout.setOnClickListener(list.get(i).clickListener);

                  centerField.addView(item);

              }
          }

      }else {
          //老版本的登录界面
          findViewById(R.id.qc_login_layout).setVisibility(SdkConfig.initialized ? View.VISIBLE : View.GONE);

          // Static layout: each section is shown only when its SdkConfig switch is on, with the
          // same switches the dynamic branch uses.
          findViewById(R.id.fb_login_layout).setVisibility(SdkConfig.facebookEnabled ? View.VISIBLE : View.GONE);

          findViewById(R.id.google_login_layout).setVisibility(SdkConfig.googleEnabled ? View.VISIBLE : View.GONE);

          twitterLoginLayout.setVisibility(SdkConfig.twitterEnabled ? View.VISIBLE : View.GONE);
          // The guest slot becomes INVISIBLE, not GONE, so it still holds its space beside the
          // Twitter slot.
          guestLoginLayout.setVisibility(SdkConfig.guestSwitch && SdkConfig.TYPE_ALERT != 0 ? View.VISIBLE : View.INVISIBLE);
      }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Covers returning from LoginPwdActivity or a third-party flow after a successful login: once
     * the login type is no longer None, this screen is closed.
     */
    @Override
    public void onResume() {
        super.onResume();
        //检查是否完成登录
        if (AccountManager.INSTANCE.getLoginType()!= AccountInfo.LoginType.None){
                ActivityUtil.finish(this);
        }
    }

    /**
     * Each result is forwarded to all three sign-in helpers, whatever its requestCode, and each
     * receives the code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        GoogleSignInHelper.getInstance().onActivityResult(this, requestCode, resultCode, intent);
        FacebookHelper.getInstance().onActivityResult(requestCode, resultCode, intent);
        TwitterDelegate.getInstance().onActivityResult(requestCode, resultCode, intent);

        // Hides the spinner that the onClick*SignIn methods showed, whether or not the login
        // succeeded.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Besides the base handling, tells the registered callback that the user left without logging
     * in.
     */
    @Override
    public void onClickBackButton(View view) {
        super.onClickBackButton(view);
        CallbackRegistry.getCallback().onLoginCancel();
    }

    @Override
    public void onClickBlank(View view) {
        super.onClickBlank(view);
    }

    /**
     * Starts a Facebook login and shows the spinner until onActivityResult hides it; the Google,
     * guest and Twitter handlers below follow the same pattern with their own LoginType.
     */
    public void onClickFacebookSignIn(View view){
        AccountManager.INSTANCE.login(this, AccountInfo.LoginType.Facebook, false);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void onClickGoogleSignIn(View view){
            AccountManager.INSTANCE.login(this, AccountInfo.LoginType.Google, false);
            progressBar.setVisibility(View.VISIBLE);
    }

    public void onClickGuestLogin(View view){
        AccountManager.INSTANCE.login(this, AccountInfo.LoginType.Guest, false);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void onClickTwitterSignIn(View view){
        AccountManager.INSTANCE.login(this, AccountInfo.LoginType.Twitter, false);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Shows no spinner here; the password screen handles its own login, and onResume closes this
     * screen once that succeeds.
     */
    public void onClickPwdLogin(View view){
        ActivityUtil.start(this, LoginPwdActivity.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
