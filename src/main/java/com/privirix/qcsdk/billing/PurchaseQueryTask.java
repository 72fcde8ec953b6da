/*
 * Queries the purchases of one SKU type from the billing client and passes the list to the
 * BillingExecutor's processPurchases. For subscriptions it first checks support. When
 * subscriptions are unsupported it shows a purchase error toast and stops.
 */
package com.privirix.qcsdk.billing;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.util.ActivityUtil;

public class PurchaseQueryTask implements Runnable {
    public final BillingExecutor manager;
    public final String skuType;

    public PurchaseQueryTask(BillingExecutor client, String skuType) {
        this.manager = client;
        this.skuType = skuType;
    }

    @Override
    public void run() {
        // skuType must be non-null, since equals is called on it.
        if (skuType.equals(BillingClient.SkuType.SUBS) && !BillingExecutor.isSubscriptionSupported(manager)) {
            ActivityUtil.showToast(ActivityUtil.getLocalizedString(R.string.qc_google_purchase_err));
            return;
        }
        // queryPurchases returns its result directly, so processPurchases runs on the same thread
        // as run.
        Purchase.PurchasesResult pResult = manager.client.queryPurchases(skuType);
        // A null list is dropped, so processPurchases is never called with null from here.
        if (pResult.getPurchasesList() != null) {
            manager.processPurchases(pResult.getPurchasesList());
        }
    }
}
