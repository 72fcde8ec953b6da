/*
 * Drives Google Play Billing through the BillingClient held in client. It connects, fetches
 * product details in batches, receives purchase updates, acknowledges or completes purchases, and
 * consumes them. Any work that needs a connection goes through runWhenReady, which runs it at once
 * when the client is ready. Otherwise runWhenReady hands it to a ConnectionListener, which runs it
 * after a successful setup. ConnectionListener keeps its retry counters on the owning
 * BillingExecutor, so separate connection attempts share that state. Results leave through
 * PaymentUtil.onPurchaseResult, CallbackRegistry callbacks, SkuCache updates and
 * ApiClient.reportError, and errors the user sees appear as toasts or message boxes.
 */
package com.privirix.qcsdk.billing;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.util.ActivityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc: 支付处理器
 */
public final class BillingExecutor implements PurchasesUpdatedListener {

    /**
     * Starts as null, and every method here that talks to Play dereferences it, so it must be
     * assigned before any of them is called. The SERVICE_DISCONNECTED setup branch replaces it
     * with a newly built client.
     */
    public BillingClient client = null; // 支付客户端

    /**
     * Shared instance created when the class loads; its client is still null at that point.
     */
    public static BillingExecutor instance = new BillingExecutor();

    /**
     * Counts disconnect callbacks; every third one shows a toast and sets the count back to 0.
     */
    public int disconnectRetries = 0; // GP, 连接断开重连次数
    /**
     * A DEVELOPER_ERROR setup result is reported only while this count stays at 3 or below, so the
     * first three are reported and later ones are only logged.
     */
    public int developerErrorRetries = 0; // GP, 开发者错误重试次数
    /**
     * Counts setup failures that repeat lastSetupCode; it goes back to 0 when a different failure
     * code arrives.
     */
    public int sameCodeRetries = 0; // GP 连接错误重试次数
    /**
     * Holds the last failing setup code other than DEVELOPER_ERROR. It starts at 0, which is
     * BillingResponseCode.OK, and OK never reaches the comparison.
     */
    public int lastSetupCode = 0; // 上次连接 GP 结果的返回码

    private static final String GOOGLE_ERROR_TAG = "GIabDel";


    /**
     * Receives the outcome of one connection attempt and runs onReady only when setup returns OK.
     * Other codes decide whether to retry, show a toast or report, using the counters on owner.
     */
    public static class ConnectionListener implements BillingClientStateListener {
        public final BillingExecutor owner;
        /**
         * May be null, as reconnect passes it; then a successful setup runs nothing.
         */
        public final Runnable onReady;

        public ConnectionListener(BillingExecutor instance, Runnable forReady) {
            owner = instance;
            onReady = forReady;
        }

        /** Called to notify that connection to billing service was lost.
         * 服务连接丢失
         */
        @Override
        public void onBillingServiceDisconnected() {
            // 达到最大重连次数
            owner.disconnectRetries++;
            // Reconnects at once with the same onReady, so a queued task still runs once a later
            // setup succeeds. Example: disconnects one and two only reconnect; the third also
            // shows the toast and resets the count, so the next toast comes on the sixth.
            startConnection(owner, onReady);
            if (owner.disconnectRetries >= 3) {
                ActivityUtil.showToast(ActivityUtil.getLocalizedString(R.string.qc_err_giab_disconnect_to_google_play));
                owner.disconnectRetries = 0;
            }
        }

        /**
         * Called to notify that setup is complete.
         * @param billingResult  The response status of BillingClient connectivity connected  网络连接状态
         *                      (see {@link com.android.billingclient.api.BillingClient.BillingResponseCode}).
         */
        @Override
        public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
            // Decides whether this failure is shown and reported. Example, five
            // SERVICE_UNAVAILABLE results in a row: the first differs from lastSetupCode, so it is
            // stored and reported; the next three raise sameCodeRetries to 1, 2 and 3 and are
            // reported; the fifth makes it 4 and stays silent.
            boolean doGsLog = false;
            int billingResultCode = billingResult.getResponseCode();
            if (BillingResponseCode.OK != billingResultCode) {
                // DEVELOPER_ERROR uses its own counter and never touches lastSetupCode or
                // sameCodeRetries, so it does not break a run of some other repeated code.
                if (BillingResponseCode.DEVELOPER_ERROR == billingResultCode) {
                    if (++owner.developerErrorRetries <= 3) {
                        doGsLog = true;
                    }
                } else if (billingResultCode == owner.lastSetupCode) {
                    if (++owner.sameCodeRetries <= 3) {
                        doGsLog = true;
                    }
                } else {
                    owner.lastSetupCode = billingResultCode;
                    owner.sameCodeRetries = 0;
                    doGsLog = true;
                }
            }

            // doGsLog gates the toasts, with two exceptions: the default branch always shows a
            // toast and DEVELOPER_ERROR always writes to the log.
            switch (billingResultCode) {
                case BillingResponseCode.OK: {
                    if (onReady != null) {
                        // The queued task runs inside this callback.
                        onReady.run();
                    }
                } break;
                case BillingResponseCode.SERVICE_TIMEOUT: {
                    if (doGsLog) {
                        ActivityUtil.showToast(ActivityUtil.getLocalizedString(R.string.qc_err_giab_timeout_conn_to_google_play));
                    }

                    // A timeout retries with the same onReady. Every other failure except
                    // SERVICE_DISCONNECTED ends here, and onReady does not run.
                    startConnection(owner, onReady);
                } break;
                case BillingResponseCode.FEATURE_NOT_SUPPORTED: {
                    if (doGsLog) {
                        ActivityUtil.showToast(ActivityUtil.getLocalizedString(R.string.qc_err_giab_feature_not_support));
                    }
                } break;
                case BillingResponseCode.SERVICE_DISCONNECTED: {
                    // Builds a replacement client from the app context, with pending purchases
                    // enabled and owner as the purchase listener, then connects it with the same
                    // onReady.
                    owner.client = BillingClient
                            .newBuilder(ActivityUtil.getAppContext())
                            .enablePendingPurchases()
                            .setListener(owner)
                            .build();
                    startConnection(owner, onReady);
                } break;
                case BillingResponseCode.SERVICE_UNAVAILABLE: {
                    if (doGsLog) {
                        ActivityUtil.showToast(ActivityUtil.getLocalizedString(R.string.qc_err_giab_network_down));
                    }
                } break;
                // Nothing is shown, but the result is still reported below when doGsLog is set.
                case BillingResponseCode.USER_CANCELED: {

                } break;
                case BillingResponseCode.BILLING_UNAVAILABLE: {
                    if (doGsLog) {
                        ActivityUtil.showToast(ActivityUtil.getLocalizedString(R.string.qc_err_giab_function_not_support), true);
                    }
                } break;
                case BillingResponseCode.DEVELOPER_ERROR: {
                    Log.e(GOOGLE_ERROR_TAG, billingResult.getDebugMessage());
                } break;
                case BillingResponseCode.ERROR: {
                    if (doGsLog) {
                        ActivityUtil.showToast(ActivityUtil.getLocalizedString(R.string.qc_err_giab_err) + " - " + billingResult.getDebugMessage(), true);
                    }
                } break;
                default: {
                    // A code without its own branch always shows a toast with the raw number in
                    // parentheses, whatever doGsLog says.
                    ActivityUtil.showToast(ActivityUtil.getLocalizedString(R.string.qc_err_giab_err) + "(" + billingResult.getResponseCode() + ")", true);
                } break;
            }

            if (doGsLog) {
                // unexpected error, log and gs
                final String gsMsg = "GIab startServiceConnection finished with code " + billingResultCode + " debugMessage: " + billingResult.getDebugMessage();
                // Reported once per counted failure, after the branch, with the code and Play's
                // debug message.
                ApiClient.reportError(gsMsg);
            }
        }
    }

    // 购买结果返回
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Maps each Play result to an outcome. Successes are processed, most failures go to
        // PaymentUtil.onPurchaseResult with a state number, and connection problems trigger a
        // reconnect or a purchase query. On failures purchases may be null and is passed on
        // unchanged.
        final int responseCode = billingResult.getResponseCode();
        switch (responseCode) {
            case BillingResponseCode.OK: {
                // An OK result with a null list is ignored.
                if (null != purchases) {
                    processPurchases(purchases);
                }
            } break;
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingResponseCode.ITEM_UNAVAILABLE: {
                final String err = ActivityUtil.getLocalizedString(R.string.qc_err_giab_purchase_failed) + " " + responseCode;
                // These three codes share state 6. The text shown ends with the numeric code, and
                // the logged text adds Play's debug message.
                PaymentUtil.onPurchaseResult(purchases, 6, err,  err + " " + billingResult.getDebugMessage());
            } break;
            case BillingResponseCode.SERVICE_DISCONNECTED: {
                Log.i(GOOGLE_ERROR_TAG, "Service broken, retry");
                ActivityUtil.showToast(ActivityUtil.getLocalizedString(R.string.qc_err_giab_disconnect_to_google_play));
                Runnable runAfterReconnect = new Runnable() {
                    @Override
                    public void run() {
                        PurchaseQueryTask queryTask = new PurchaseQueryTask(BillingExecutor.this, BillingClient.SkuType.INAPP);
                        runWhenReady(queryTask);
                    }
                };
                // Reconnects directly. After a successful setup, a PurchaseQueryTask for in-app
                // items is queued through runWhenReady, which runs it at once because the client
                // is then ready.
                client.startConnection(new ConnectionListener(BillingExecutor.this, runAfterReconnect));
            } break;
            case BillingResponseCode.SERVICE_UNAVAILABLE: {
                Log.w(GOOGLE_ERROR_TAG, "onPurchasesUpdated SERVICE_UNAVAILABLE");
                ActivityUtil.showToast(ActivityUtil.getLocalizedString(R.string.qc_err_giab_network_down), true);
            } break;
            case BillingResponseCode.USER_CANCELED: {
                PaymentUtil.onPurchaseResult(purchases, 3, ActivityUtil.getLocalizedString(R.string.qc_err_giab_purchase_cancelled), "Cancelled");
            } break;
            case BillingResponseCode.SERVICE_TIMEOUT: {
                Log.w(GOOGLE_ERROR_TAG, "onPurchaseUpdate SERVICE_TIMEOUT, retry");
                PurchaseQueryTask queryTask = new PurchaseQueryTask(BillingExecutor.this, BillingClient.SkuType.INAPP);
                // No explicit reconnect here: runWhenReady connects first only if the client
                // reports it is not ready.
                runWhenReady(queryTask);
            } break;
            case BillingResponseCode.DEVELOPER_ERROR: {
                Log.w(GOOGLE_ERROR_TAG, "onPurchaseUpdate DEVELOPER_ERROR " + billingResult.getDebugMessage());
                // State -1 with a null display text; the default branch also uses -1 but passes a
                // text.
                PaymentUtil.onPurchaseResult(purchases, -1, null, "onPurchaseUpdate DEVELOPER_ERROR " + billingResult.getDebugMessage());
            } break;
            case BillingResponseCode.ITEM_NOT_OWNED: {
                final String err = ActivityUtil.getLocalizedString(R.string.qc_err_giab_purchase_failed) + " " + responseCode;
                final String errDebug = err + " " + billingResult.getDebugMessage();
                // State 9, with the same text layout as the unavailable codes.
                PaymentUtil.onPurchaseResult(purchases, 9, err, errDebug);
            } break;
            case BillingResponseCode.ITEM_ALREADY_OWNED: {
                // Reports first, then reads the owned in-app purchases again, so the already-owned
                // item goes through processPurchases and is acknowledged or completed.
                ApiClient.reportError("onPurchaseUpdate ITEM_ALREADY_OWNED - " + billingResult.getDebugMessage());

                Runnable query = new Runnable() {
                    @Override
                    public void run() {
                        // Synchronous query, so its result is used right here.
                        Purchase.PurchasesResult queryResult = client.queryPurchases(BillingClient.SkuType.INAPP);
                        if (queryResult.getPurchasesList() != null) { // 查询成功
                            processPurchases(queryResult.getPurchasesList());
                        } else {
                            // responseCode is still the outer ITEM_ALREADY_OWNED value; the
                            // query's own code appears only in the report.
                            final String err = ActivityUtil.getLocalizedString(R.string.qc_err_giab_purchase_failed) + " " + responseCode;
                            ActivityUtil.openMsgBox(err);

                            // 上报错误
                            String gsLog = "onPurchaseUpdate queryPurchases " + queryResult.getResponseCode() + " " + queryResult.getBillingResult().getDebugMessage();
                            ApiClient.reportError(gsLog);
                        }
                    }
                };

                runWhenReady(query);
            } break;
            default: {
                final String err = ActivityUtil.getLocalizedString(R.string.qc_err_giab_purchase_failed) + " " + responseCode;
                // Locale.getDefault only affects how %d formats the code.
                final String gsLog = String.format(Locale.getDefault(), "%s: %d: %s", "onPurchasesUpdated ", responseCode, billingResult.getDebugMessage());
                PaymentUtil.onPurchaseResult(purchases, -1, err, gsLog);
            } break;
        }
    }

    /**
     * Only OK counts as supported. On SERVICE_DISCONNECTED this starts a reconnect, yet still
     * returns false for this call.
     */
    public static boolean isSubscriptionSupported(BillingExecutor self) {
        BillingResult result = self.client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int responseCode = result.getResponseCode();

        boolean isOk = responseCode == BillingResponseCode.OK;
        if (!isOk && responseCode == BillingResponseCode.SERVICE_DISCONNECTED) {
            self.reconnect(null);
        }
        return isOk;
    }


    public static void startConnection(BillingExecutor self, Runnable onReady) {
        // Each attempt gets a new ConnectionListener, but the counters it updates live on self, so
        // they carry across attempts.
        self.client.startConnection(new ConnectionListener(self, onReady));
    }

    // 处理支付请求
    public final void processPurchases(@NonNull List<Purchase> purchases) {
        // The cache receives every purchase, whatever its state, before filtering. Example: one
        // pending, one purchased but unacknowledged and one purchased and acknowledged give one
        // acknowledge task and one onPurchaseResult call with a one-item list; the pending one is
        // only cached.
        SkuCache.instance.updatePurchases(purchases);
        ArrayList<Purchase> completePurchases = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) { // 购买成功
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams request = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    // Unacknowledged purchases are not reported here; the PurchaseAcknowledgeTask
                    // gets the purchase along with the request.
                    PurchaseAcknowledgeTask task = new PurchaseAcknowledgeTask(BillingExecutor.this, request, purchase);
                    runWhenReady(task);
                } else { // 处理已经确认, 等待回调
                    completePurchases.add(purchase);
                }
            }
        }

        if (completePurchases.size() > 0) { // call finish
            // All completed purchases go out in one call with state 1. An empty input, or one with
            // no acknowledged purchased items, makes no call.
            PaymentUtil.onPurchaseResult(completePurchases, 1, "", "process purchases");
        }
    }

    /**
     * 请求商品信息
     * @param skuInfoList 商品信息
     * @param billingClientType like inapp or subscription
     */
    public void querySkus(JSONArray skuInfoList, @BillingClient.SkuType String billingClientType) {
        // repack info list
        final int infoListSize = skuInfoList.length();
        // Each entry needs a string "sku", and "consumable" defaults to true when absent. The flag
        // is written into SkuCache before any details are fetched: a new id gets a new entry, and
        // an existing entry has its flag overwritten.
        ArrayList<String> skuIds = new ArrayList<>(infoListSize);
        for (int i = 0; i < infoListSize; ++i) {
            try {
                JSONObject entry = skuInfoList.getJSONObject(i);
                String id = entry.getString("sku");
                boolean consumable = entry.optBoolean("consumable", true);
                skuIds.add(id);
                SkuCache cache = SkuCache.instance;
                if (id != null) {
                    SkuCache.SkuEntry option = cache.entries.get(id);
                    if (option == null) {
                        option = cache.new SkuEntry();
                    }
                    option.consumable = consumable;
                    cache.entries.put(id, option);
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
                // One malformed entry stops the whole query. No details are requested and no
                // callback fires, but cache entries written for earlier entries stay.
                return;
            }
        }

        // check details from server
        querySkuDetailsBatch(skuIds, billingClientType, new ArrayList<SkuDetails>(infoListSize), new ArrayList<String>());
    }

    /**
     * 请求商品详情
     * @param skuIds 商品 IDs
     * @param billingClientType 商品类型, like SkuType.INAPP
     * @param validSkuDetails 返回的有效商品
     * @param invalidSkuIds 返回非法商品
     */
    public final void querySkuDetailsBatch(final List<String> skuIds,
                                      final @BillingClient.SkuType String billingClientType,
                                      final List<SkuDetails> validSkuDetails,
                                      final List<String> invalidSkuIds) {
        // This round's batch is at most the first 20 ids of skuIds. skuIds must be mutable,
        // because the response removes the batch from it and the recursion repeats until the list
        // is empty. Example: 45 ids run as batches of 20, 20 and 5, and the final callbacks fire
        // only after the third response.
        final ArrayList<String> batch = new ArrayList<>(20);
        {
            final List<String> skuList = batch;
            for (int i = 0; i < skuIds.size() && i < 20; ++i) {
                skuList.add(skuIds.get(i));
            }
        }

        SkuDetailsResponseListener details = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                int responseCode = billingResult.getResponseCode();
                // removeAll drops every copy of a batch id, so a duplicate lying past the first 20
                // is not queried again.
                skuIds.removeAll(batch);

                boolean queryOk = responseCode == BillingResponseCode.OK;
                // On a failed batch all its ids count as invalid. On success the returned details
                // are kept, and the ids that Play does not return count as invalid.
                invalidSkuIds.addAll(batch);
                if (!queryOk) {
                    // A failed batch is reported but does not stop the later batches.
                    ApiClient.reportError("Query SkuDetails failed - " + billingResult.getDebugMessage());
                } else {
                    for (SkuDetails details : skuDetailsList) {
                        // Each returned detail is cached under its sku before the final callback.
                        SkuCache.instance.setSkuDetails(details.getSku(), details);
                        validSkuDetails.add(details);
                        invalidSkuIds.remove(details.getSku());
                    }
                }

                // callback
                if (skuIds.isEmpty()) {
                    // When any id is invalid, the fail callback comes first. The success callback
                    // always fires afterwards, even with an empty list.
                    if (!invalidSkuIds.isEmpty()) {
                        CallbackRegistry.getCallback().onIabQuerySkuDetailsFail(invalidSkuIds);
                    }
                    CallbackRegistry.getCallback().onIabQuerySkuDetailsSuccess(validSkuDetails);
                } else {
                    Log.d(GOOGLE_ERROR_TAG, skuIds.size() + " detail(s) remain to query");
                    querySkuDetailsBatch(skuIds, billingClientType, validSkuDetails, invalidSkuIds);
                }
            }
        };

        // The request runs as a SkuDetailsQueryTask through runWhenReady, so it waits for a
        // connection when needed.
        SkuDetailsParams args = SkuDetailsParams.newBuilder().setSkusList(batch).setType(billingClientType).build();
        SkuDetailsQueryTask task = new SkuDetailsQueryTask(this, args, details);
        runWhenReady(task);
    }

    /**
     * Runs consumer on the calling thread when the client is ready. Otherwise it connects, and
     * ConnectionListener runs consumer only on an OK setup, possibly after timeout or disconnect
     * retries; on any other setup failure consumer does not run.
     */
    public final void runWhenReady(final Runnable consumer) {
        if (client.isReady()) {
            consumer.run();
        } else {
            client.startConnection(new ConnectionListener(this, consumer));
        }
    }

    /**
     * consume
     * @param consumeReqData 发起给 GP 支付状态时的一些数据
     * @param payloadJson 可以填 JSON
     */
    public final void consume(final Purchase consumeReqData, @NonNull final String payloadJson) {
        assert payloadJson != null;
        // The asynchronous consume is wrapped in a runnable queued through runWhenReady. Both
        // outcomes send order_id, sku, a state and channel google to iabPurchaseCallback, and then
        // report a line holding the code and the purchase's original JSON.
        final ConsumeParams consumeArgs = ConsumeParams.newBuilder()
                .setPurchaseToken(consumeReqData.getPurchaseToken())
                .build();
        final Runnable self = new Runnable() {
            @Override
            public void run() {
                client.consumeAsync(consumeArgs, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(@NonNull BillingResult result, @NonNull String token) {
                        int code = result.getResponseCode();
                        String gsLog;
                        // ITEM_NOT_OWNED counts as consumed too and sends state 9; any other code
                        // sends state 8.
                        if (code == BillingResponseCode.OK || code == BillingResponseCode.ITEM_NOT_OWNED) {
                            final String orderSignature = consumeReqData.getOrderId();

                            gsLog = "consumeImpl " + code + " Consume pass " + consumeReqData.getOriginalJson();
                            JSONObject callbackObj = new JSONObject();
                            try {
                                callbackObj.put("order_id", consumeReqData.getOrderId());
                                callbackObj.put("sku", consumeReqData.getSku());
                                callbackObj.put("state", 9);
                                callbackObj.put("channel", "google");
                                CallbackRegistry.getCallback().iabPurchaseCallback(callbackObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // log
                            gsLog = "consumeImpl Consume failed " + code + " " + result.getDebugMessage() + " " + consumeReqData.getOriginalJson();
                            JSONObject callbackObj = new JSONObject();
                            try {
                                callbackObj.put("order_id", consumeReqData.getOrderId());
                                callbackObj.put("sku", consumeReqData.getSku());
                                callbackObj.put("state", 8);
                                callbackObj.put("channel", "google");
                                CallbackRegistry.getCallback().iabPurchaseCallback(callbackObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        ApiClient.reportError(gsLog);
                    }
                });
            }
        };
        runWhenReady(self);
    }

    /**
     * Consume an active product by sku
     * 消费商品
     * @param consumeSku 产品
     * @param checkoutPayload 支付时的 JSON
     * @param userId 玩家 ID
     */
    public void consumeBySku(final String consumeSku, String checkoutPayload, final String userId) {
        // Uses the purchase cached for consumeSku when there is one, turning a null payload into
        // an empty string. Otherwise, once the client is ready, it queries owned in-app purchases
        // and consumes the match.
        Purchase consumeReqData = SkuCache.instance.getPurchase(consumeSku);
        if (consumeReqData != null) { // 已缓存
            if (checkoutPayload == null) {
                checkoutPayload = "";
            }
            consume(consumeReqData, checkoutPayload);
        } else { // check from GP server
            final String payloadTmp = checkoutPayload;
            Runnable askAndConsume = new Runnable() {
                @Override
                public void run() {
                    // gsLog is built once from the query result, and every branch below reports
                    // that same text.
                    final Purchase.PurchasesResult result = client.queryPurchases(BillingClient.SkuType.INAPP);
                    int responseCode = result.getResponseCode();
                    String gsLog = "Consume query failed " + responseCode + " " + result.getBillingResult().getDebugMessage();
                    switch (responseCode) {
                        case BillingResponseCode.OK:
                        case BillingResponseCode.ITEM_ALREADY_OWNED: {
                            boolean itemFound = false;

                            // query info
                            final List<Purchase> purchases = result.getPurchasesList();
                            // The cache is refreshed with the queried list before the search, so a
                            // retry through consumeBySku can find the purchase there.
                            SkuCache.instance.updatePurchases(purchases);
                            {
                                Purchase consumeReqData = null;
                                if (purchases != null) {
                                    for (Purchase purchase : purchases) {
                                        // The loop does not stop at a match; with several
                                        // purchases of the same sku, the last one is consumed.
                                        if (purchase.getSku().equals(consumeSku)) {
                                            itemFound = true;
                                            consumeReqData = purchase;
                                        }
                                    }
                                }
                                if (null != consumeReqData) {
                                    consume(consumeReqData, payloadTmp);
                                }
                            }

                            // A missing sku is only reported; no callback tells the caller.
                            if (!itemFound) {
                                ApiClient.reportError(gsLog);
                            }
                        } break;
                        case BillingResponseCode.SERVICE_DISCONNECTED: { // 重连
                            // Connection-type failures call consumeBySku again. That call checks
                            // the cache first and otherwise queues another query through
                            // runWhenReady, and each attempt also reports gsLog.
                            consumeBySku(consumeSku, payloadTmp, userId);
                            ApiClient.reportError(gsLog);
                        } break;
                        case BillingResponseCode.SERVICE_TIMEOUT: {
                            consumeBySku(consumeSku, payloadTmp, userId);
                            ApiClient.reportError(gsLog);
                        } break;
                        case BillingResponseCode.SERVICE_UNAVAILABLE: {
                            consumeBySku(consumeSku, payloadTmp, userId);
                            ApiClient.reportError(gsLog);
                        } break;
                        default: {
                            ApiClient.reportError(gsLog);
                        } break;
                    }
                }
            };
            runWhenReady(askAndConsume);
        }
    }

    public final void reconnect(Runnable callback) {
        // Starts a connection attempt with no task to run on success. Failure codes still go
        // through ConnectionListener's toast, retry and reporting rules.
        client.startConnection(new ConnectionListener(this, null));
    }
}
