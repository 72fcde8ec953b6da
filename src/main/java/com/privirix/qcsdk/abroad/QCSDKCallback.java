/*
 * Declares the listener the host game implements and passes to QCPlatform.init and checkPrivacy.
 * Its methods carry outcomes for login, logout, account binding, unread service-chat counts,
 * billing, initialization, privacy checks and each share channel. Most outcomes arrive as a
 * JSONObject, while SKU queries report Play Billing SkuDetails on success and a list of SKU
 * strings on failure.
 */
package com.privirix.qcsdk.abroad;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

import org.json.JSONObject;

public interface QCSDKCallback {
    public void onLoginSuccess(JSONObject result);
    public void onLoginFail();
    public void onLoginCancel();
    public void onLogoutSuccess(JSONObject result);
    public void onBindAccountSuccess(JSONObject result);

    public void onServiceMsgUnreadCountChanged(int count);

    public void iabPurchaseCallback(JSONObject result);
    public void onIabQuerySkuDetailsSuccess(List<SkuDetails> skuDetailsList);
    public void onIabQuerySkuDetailsFail(List<String> skuList);

    public void initSuccess();
    public void initFail();
    public void checkPrivacySuccess();
    public void checkPrivacyFail();
    public void fbShareLinkCallback(JSONObject result);
    public void fbSharePhotoCallback(JSONObject result);
    public void twShareLinkCallback(JSONObject result);
    public void lineShareCallback(JSONObject result);
    public void tiktokShareCallback(JSONObject result);
    public void sendShareCallback(JSONObject result);
}
