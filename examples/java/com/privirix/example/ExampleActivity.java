/*
 * Lets a game use the SDK. On create it asks the SDK to check privacy, and it calls init only when
 * checkPrivacySuccess comes back, so init never starts before that answer. Activity results are
 * passed on to the SDK so that its welcome dialog and sign-ins can see them. login, logout and
 * showUserCenter are the entry points a game's buttons would call. Every QCSDKCallback method only
 * prints what it heard, so the output shows the order in which the callbacks arrive.
 */
package com.privirix.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.billingclient.api.SkuDetails;
import com.privirix.qcsdk.abroad.QCPlatform;
import com.privirix.qcsdk.abroad.QCSDKCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The example game's activity: asks for the privacy choice, then inits the SDK, and prints every
 * callback it hears. The other jobs are the public methods below, as a game's buttons would call
 * them.
 */
public class ExampleActivity extends Activity implements QCSDKCallback {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is both the host and the callback. The empty JSONObject lists no
        // permissions of the game's own and leaves every option at its default.
        QCPlatform.getInstance().checkPrivacy(this, new JSONObject(), this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        QCPlatform.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void login(String loginType) throws JSONException {
        // The JSONException is declared only because of put's signature. A null loginType removes
        // the key, and the SDK's login then reads that as no login type.
        QCPlatform.getInstance().login(new JSONObject().put("login_type", loginType));
    }

    public void logout() {
        QCPlatform.getInstance().logout();
    }

    public void showUserCenter() {
        QCPlatform.getInstance().showUserCenter();
    }

    private static void print(String event, Object result) {
        // A null result prints just the event name. Any other result is printed through its
        // toString, so a JSONObject shows as its JSON text and a count as its number.
        System.out.println("game heard: " + event + (result == null ? "" : " " + result));
    }

    public void checkPrivacySuccess() {
        print("checkPrivacySuccess", null);
        // Init is started only from here, once privacy has been accepted. The same activity again
        // serves as host and callback, so later events land in the methods below.
        QCPlatform.getInstance().init(this, new JSONObject(), this);
    }

    public void checkPrivacyFail() { print("checkPrivacyFail", null); }
    public void initSuccess() { print("initSuccess", null); }
    public void initFail() { print("initFail", null); }
    public void onLoginSuccess(JSONObject result) { print("onLoginSuccess", result); }
    public void onLoginFail() { print("onLoginFail", null); }
    public void onLoginCancel() { print("onLoginCancel", null); }
    public void onLogoutSuccess(JSONObject result) { print("onLogoutSuccess", result); }
    public void onBindAccountSuccess(JSONObject result) { print("onBindAccountSuccess", result); }
    public void onServiceMsgUnreadCountChanged(int count) { print("onServiceMsgUnreadCountChanged", count); }
    public void iabPurchaseCallback(JSONObject result) { print("iabPurchaseCallback", result); }
    public void onIabQuerySkuDetailsSuccess(List<SkuDetails> list) { print("onIabQuerySkuDetailsSuccess", list); }
    public void onIabQuerySkuDetailsFail(List<String> list) { print("onIabQuerySkuDetailsFail", list); }
    public void fbShareLinkCallback(JSONObject result) { print("fbShareLinkCallback", result); }
    public void fbSharePhotoCallback(JSONObject result) { print("fbSharePhotoCallback", result); }
    public void twShareLinkCallback(JSONObject result) { print("twShareLinkCallback", result); }
    public void lineShareCallback(JSONObject result) { print("lineShareCallback", result); }
    public void tiktokShareCallback(JSONObject result) { print("tiktokShareCallback", result); }
    public void sendShareCallback(JSONObject result) { print("sendShareCallback", result); }
}
