/*
 * Wraps an asynchronous SKU details query as a Runnable. run only starts the query on the
 * executor's client, and results go to the given listener, not back through this task.
 */
package com.privirix.qcsdk.billing;

import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

public class SkuDetailsQueryTask implements Runnable {
    public final BillingExecutor manager;
    public final SkuDetailsParams params;
    public final SkuDetailsResponseListener listener;

    public SkuDetailsQueryTask(BillingExecutor client,
                        SkuDetailsParams params,
                        SkuDetailsResponseListener listener) {
        this.manager = client;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public void run() {
        manager.client.querySkuDetailsAsync(params, listener);
    }
}
