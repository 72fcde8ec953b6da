/*
 * A Runnable that, when run, reports a logout success to the registered callback with an empty
 * JSON object. The AccountManager passed to the constructor is not kept.
 */
package com.privirix.qcsdk.billing;

import org.json.JSONObject;

public class LogoutNotifier implements Runnable {
    public LogoutNotifier(AccountManager accountManager) {}

    @Override
    public void run() {
        JSONObject result = new JSONObject();
        CallbackRegistry.getCallback().onLogoutSuccess(result);
    }
}
