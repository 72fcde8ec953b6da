/*
 * Defers a purchase: run wraps the stored executor, product details and activity in a
 * BillingFlowRunnable and passes it to the executor's runWhenReady. run starts nothing itself.
 */
package com.privirix.qcsdk.billing;

import android.app.Activity;

import com.android.billingclient.api.SkuDetails;

public class PurchaseRunnable implements Runnable {
    public final Activity activity;
    public final SkuDetails skuDetails;
    public final BillingExecutor purchaseManager;

    @Override
    public void run() {
        purchaseManager.runWhenReady(
                new BillingFlowRunnable(purchaseManager, skuDetails, activity));
    }

    public PurchaseRunnable(BillingExecutor manager, Activity activity,
                     SkuDetails skuDetails) {
        this.purchaseManager = manager;
        this.activity = activity;
        this.skuDetails = skuDetails;
    }
}
