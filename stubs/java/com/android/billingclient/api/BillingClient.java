// Stand-in for Google Play Billing 3.x BillingClient: talks to the in-memory store (StoreStandIn)
// and answers every asynchronous call on the main Looper, like the real client.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Ignored here; the library records it, and its build() throws IllegalArgumentException
         * when it was not called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Also builds with a null listener, which the library's build() rejects with
         * IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private static BillingResult result(int code, String debugMessage) {
        return new BillingResult(code, debugMessage);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Always connects with OK on the next main-looper turn; the library can report a
                // setup failure or a disconnection.
                ready = true;
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready)
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        // Reports every feature as supported once ready; the library can answer
        // FEATURE_NOT_SUPPORTED.
        return result(BillingResponseCode.OK, "");
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final BillingResult res;
        final List<SkuDetails> found;
        if (!ready) {
            res = result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
            found = null;
        } else {
            res = result(BillingResponseCode.OK, "");
            found = StoreStandIn.findProducts(params.skusList, params.skuType);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(res, found);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready)
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        SkuDetails details = params.skuDetails;
        if (details == null || StoreStandIn.findProduct(details.getSku()) == null)
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not in the catalogue");

        final BillingResult res;
        final List<Purchase> purchases;
        if (StoreStandIn.isOwned(details.getSku())) {
            res = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned");
            purchases = null;
        } else {
            // Completes the purchase at once, without a purchase screen and without using
            // activity; the library shows Google Play's purchase UI.
            Purchase granted = StoreStandIn.purchase(context.getPackageName(), details);
            if (granted == null) {
                res = result(BillingResponseCode.USER_CANCELED, "Purchase was not paid");
                purchases = null;
            } else {
                res = result(BillingResponseCode.OK, "");
                purchases = new ArrayList<>();
                purchases.add(granted);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(res, purchases);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        final BillingResult res;
        if (!ready)
            res = result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        else if (StoreStandIn.acknowledge(params.purchaseToken))
            res = result(BillingResponseCode.OK, "");
        else
            res = result(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(res);
            }
        });
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener responseListener) {
        final String token = params.purchaseToken;
        final BillingResult res;
        if (!ready)
            res = result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
        else if (StoreStandIn.consume(token))
            res = result(BillingResponseCode.OK, "");
        else
            res = result(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(res, token);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready)
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null);
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), StoreStandIn.ownedPurchases(skuType));
    }
}
