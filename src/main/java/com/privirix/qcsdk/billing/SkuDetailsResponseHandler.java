/*
 * Handles the Play Billing reply to a SKU details query made for one purchase. On success it
 * caches the returned details and reports the requested SKU to the registered callback. Through
 * checkUserPay, it may then queue the billing flow for that SKU on the billing executor. Each
 * failing response code shows a toast or message box and reports a failed purchase result with
 * code 5, 6 or -1.
 */
package com.privirix.qcsdk.billing;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.util.ActivityUtil;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsResponseHandler implements SkuDetailsResponseListener {

    /**
     * The executor whose runWhenReady queues the billing flow and whose client launches it.
     */
    public final BillingExecutor billingManager;
    public final Activity activity;
    /**
     * The SKU the purchase was started for; only details with this id go on to the billing flow.
     */
    public final String sku;

    public SkuDetailsResponseHandler(BillingExecutor billingManager, Activity activity, String sku) {
        this.billingManager = billingManager;
        this.activity = activity;
        this.sku = sku;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        int responseCode = billingResult.getResponseCode();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // An OK response with no details fails as an unavailable item: a message and code 6.
                if (skuDetailsList == null || skuDetailsList.size() == 0) {
                    ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_giab_get_skudetail_failed), Toast.LENGTH_SHORT, activity);
                    Log.e("GIabDel", "purchase no SKUDetails gotten");
                    PaymentUtil.onPurchaseResult(null, 6, "", "Query for purchase got no SKUDetails");
                    return;
                }

                // Caches each returned detail by its id until the requested SKU is found. The loop
                // stops at that point, so later entries are not cached. If no entry matches,
                // nothing further is reported.
                for (SkuDetails details : skuDetailsList) {
                    SkuCache.instance.setSkuDetails(details.getSku(), details);
                    if (sku.equals(details.getSku()) ) {
                        // The success callback receives a one-element list holding only the
                        // requested SKU.
                        List<SkuDetails> details_array = new ArrayList<SkuDetails>(1);
                        details_array.add(details);

                        CallbackRegistry.getCallback().onIabQuerySkuDetailsSuccess(details_array);
                        final SkuDetails skuDetails = details;
                        // The billing flow launches only if checkUserPay runs this Runnable, and
                        // it is queued through billingManager.runWhenReady.
                        PaymentUtil.checkUserPay(activity, skuDetails, new Runnable() {
                            @Override
                            public void run() {
                                billingManager.runWhenReady(new BillingFlowRunnable(billingManager, skuDetails, activity));                        }
                        });
                        break;
                    }
                }
                break;
            // Problems reaching the Play service show a toast and report result code 5.
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                ActivityUtil.showToast(ActivityUtil.getLocalizedString(R.string.qc_err_giab_disconnect_to_google_play));
                PaymentUtil.onPurchaseResult(null, 5, "", "Query for purchase failed " + responseCode + billingResult.getDebugMessage());
                break;
            // Billing unavailable, item unavailable and unsupported feature each show their own
            // message box and report code 6.
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_giab_function_not_support), Toast.LENGTH_SHORT, activity);
                PaymentUtil.onPurchaseResult(null, 6, "", "Query for purchase failed " + responseCode + billingResult.getDebugMessage());
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_giab_item_unavailable), Toast.LENGTH_SHORT, activity);
                PaymentUtil.onPurchaseResult(null, 6, "", "Query for purchase failed " + responseCode + billingResult.getDebugMessage());
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_giab_feature_not_support), Toast.LENGTH_SHORT, activity);
                PaymentUtil.onPurchaseResult(null, 6, "", "Query for purchase failed " + responseCode + billingResult.getDebugMessage());
                break;
            // ERROR, ITEM_ALREADY_OWNED and any unlisted code share one path: the message box
            // shows the code and debug text, and the result code is -1.
            case BillingClient.BillingResponseCode.ERROR :
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED :
            default:
                ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_giab_query_purchase_fail) + "(" + responseCode +" "+billingResult.getDebugMessage()+")", Toast.LENGTH_SHORT, activity);
                PaymentUtil.onPurchaseResult(null, -1, "", "Query for purchase failed " + responseCode + billingResult.getDebugMessage());
                break;
        }
    }
}
