/*
 * Acknowledges one Google Play purchase through the BillingExecutor's client and reports the
 * outcome as a one-item list to PaymentUtil.onPurchaseResult. A successful acknowledge reports 1
 * for an SKU cached as non-consumable and 7 otherwise, with the message Acknowledge pass. A
 * failure maps the billing response code to a status code. Timeouts, disconnects and service
 * unavailability give 5, a user cancel gives 3, an unavailable item 6 and an unowned item 9.
 * Unsupported feature, billing unavailable or developer error keep 7, and any other code gives -1.
 */
package com.privirix.qcsdk.billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

public class PurchaseAcknowledgeTask implements Runnable {
    public final BillingExecutor manager;
    public final AcknowledgePurchaseParams params;
    public final Purchase purchase;

    public PurchaseAcknowledgeTask(BillingExecutor mgr, AcknowledgePurchaseParams params, Purchase purchase) {
        this.manager = mgr;
        this.params = params;
        this.purchase = purchase;
    }

    @Override
    public void run() {
        // The response arrives later in the listener, so run returns before any result is
        // reported.
        manager.client.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                int status = billingResult.getResponseCode();
                ArrayList<Purchase> list = new ArrayList<>();
                list.add(purchase);

                // 7 is the starting value, so the three cases that only break report 7.
                int qcStatus = 7;
                switch (status) {
                    case BillingClient.BillingResponseCode.OK:
                        // A non-consumable cached SKU entry changes the reported status
                        SkuCache skuCache = SkuCache.instance;
                        String sku = purchase.getSku();
                        // A null SKU or an SKU with no cache entry counts as consumable and reports
                        // 7. Only a non-consumable entry reports 1.
                        boolean consumable = true;
                        if (null != sku) {
                            SkuCache.SkuEntry entry = skuCache.entries.get(sku);
                            if (null != entry) {
                                consumable = entry.consumable;
                            }
                        }
                        if (!consumable) {
                            qcStatus = 1;
                        }
                        PaymentUtil.onPurchaseResult(list, qcStatus, "", "Acknowledge pass");
                        // The return makes the success case skip the failure report below.
                        return;
                    case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                        qcStatus = 5;
                        break;
                    case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                        break;
                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        qcStatus = 3;
                        break;
                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                        qcStatus = 6;
                        break;
                    case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                        qcStatus = 9;
                        break;
                    default:
                        qcStatus = -1;
                        break;
                }
                // For example, code 2 with an empty debug message gives "Acknowledge failed 2 ".
                String msg = "Acknowledge failed " + status + " " + billingResult.getDebugMessage();
                PaymentUtil.onPurchaseResult(list, qcStatus, "", msg);
            }
        });
    }
}
