/*
 * Holds one process-wide QCSDKCallback. getCallback returns the assigned field when it is set, and
 * otherwise stores and returns a stub whose every method does nothing. Callers such as the
 * post-login step can therefore fire events without checking for null. The static callbacks list
 * starts empty, and this class does nothing else with it.
 */
package com.privirix.qcsdk.billing;

import com.android.billingclient.api.SkuDetails;
import com.privirix.qcsdk.abroad.QCSDKCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class CallbackRegistry {
    /**
     * Public, mutable and shared across the process; nothing here adds to it or reads it.
     */
    public static List<QCSDKCallback> callbacks = new ArrayList<>();
    /**
     * Public so that other code can assign the real callback; while it is null, getCallback fills
     * it with the stub.
     */
    public static QCSDKCallback callback;

    /**
     * Not synchronized. If two threads see null at once, each may build a stub and the later
     * assignment wins, but both stubs ignore every event, so the result is the same.
     */
    public static QCSDKCallback getCallback() {
        if (callback == null) {
            // The stub stays in the field once it is stored, so assigning a real callback later
            // simply replaces it.
            callback = new QCSDKCallback() {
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
                public void onLoginSuccess(JSONObject account) {

                }

                @Override
                public void onBindAccountSuccess(JSONObject account) {

                }

                @Override
                public void onLoginCancel() {

                }

                @Override
                public void onLoginFail() {

                }

                @Override
                public void onLogoutSuccess(JSONObject account) {

                }

                @Override
                public void onServiceMsgUnreadCountChanged(int unread) {

                }

                @Override
                public void fbShareLinkCallback(JSONObject data) {

                }

                @Override
                public void fbSharePhotoCallback(JSONObject data) {

                }

                @Override
                public void twShareLinkCallback(JSONObject data) {

                }

                @Override
                public void tiktokShareCallback(JSONObject data) {

                }

                @Override
                public void lineShareCallback(JSONObject data) {

                }

                @Override
                public void sendShareCallback(JSONObject shareResult) {

                }

                @Override
                public void iabPurchaseCallback(JSONObject result) {

                }

                @Override
                public void onIabQuerySkuDetailsSuccess(List<SkuDetails> skuDetailsList) {

                }

                @Override
                public void onIabQuerySkuDetailsFail(List<String> fails) {

                }
            };
        }
        return callback;
    }
}
