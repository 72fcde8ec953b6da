/*
 * Launches the Play Billing purchase screen for one SKU on a given activity, using the
 * BillingClient held by a BillingExecutor, and reports any launch result other than OK to the
 * error API.
 */
package com.privirix.qcsdk.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.Locale;

public class BillingFlowRunnable implements Runnable {
    /**
     * Supplies the client whose launchBillingFlow opens the purchase screen.
     */
    public final BillingExecutor billingManager;
    public final SkuDetails skuDetails;
    public final Activity activity;

    public BillingFlowRunnable(BillingExecutor billingManager, SkuDetails skuDetails, Activity activity) {
        this.billingManager = billingManager;
        this.skuDetails = skuDetails;
        this.activity = activity;
    }

    @Override
    public void run() {
        BillingFlowParams.Builder param_builder = BillingFlowParams.newBuilder();
        param_builder.setSkuDetails(skuDetails);
        //构建配置参数，并调用启动内购页面
        BillingResult result = billingManager.client.launchBillingFlow(activity, param_builder.build());

        // Only the launch call's own result is checked; code 0 is OK. Any other code is reported
        // with its debug message and the SKU's JSON, and the user is not told.
        if ( result.getResponseCode() != 0) {
            ApiClient.reportError(
                    String.format(Locale.getDefault(),"launchBillingFlow failed with code %d - %s - detail %s",
                            result.getResponseCode(),
                            result.getDebugMessage(),
                            skuDetails.getOriginalJson()
                    )

            );
        }
    }
}
