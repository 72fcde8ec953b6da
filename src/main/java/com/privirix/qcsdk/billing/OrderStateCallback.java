/*
 * Handles the server reply to an order-state query for one purchase. It keeps the payload, order
 * id and product id so it can start the same query again. A finish status consumes the purchase,
 * retry queries again at once and pending queries again after two seconds. Timeouts on status 200
 * or 408 are also re-queried; other failures and error replies become a message box or a toast.
 */
package com.privirix.qcsdk.billing;

import android.text.TextUtils;
import android.util.Log;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.util.ActivityUtil;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

final public class OrderStateCallback implements HttpUtil.ResponseCallback {

    /**
     * The purchase payload, passed back to each new query and to the purchase callback; its
     * "extra" value goes to consumePurchase.
     */
    public final JSONObject orderPayload;
    public final String orderId;
    public final String productId;

    public OrderStateCallback(JSONObject orderPayload, String orderId, String productId) {
        this.orderPayload = orderPayload;
        this.orderId = orderId;
        this.productId = productId;
    }

    @Override
    public void onError(int statusCode, String message, Exception ex) {
        // For 200 or 408, a timeout exception queries again; other exceptions show the error below.
        if (statusCode == 200
                || statusCode == 408) {
            if ((ex instanceof TimeoutException) || (ex instanceof SocketTimeoutException)) {
                PaymentUtil.checkPayStatus(productId, orderId, orderPayload);
                return;
            }
        }

        // The default text is the verify message followed by the code, for example "(500)".
        String errText = ActivityUtil.getLocalizedString(R.string.qc_err_verify_purchase) + "(" + statusCode + ")";

        //特别处理一下SSL异常
        if (statusCode == 0 || statusCode == -1) {
            // For codes 0 and -1, the exception message picks the detail: "SSL" gives the SSL
            // text, "host" the host-lookup text, and anything else the network-down text. An empty
            // message keeps the code form.
            if (!TextUtils.isEmpty(message)) {

                if (message.contains("SSL")) {
                    errText = ActivityUtil.getLocalizedString(R.string.qc_err_verify_purchase) + "("
                            + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_ssl_fail) + ")";
                } else if (message.contains("host") || message.contains("hostname")) {
                    errText = ActivityUtil.getLocalizedString(R.string.qc_err_verify_purchase) + "("
                            + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_host_lookup) + ")";
                } else {
                    errText = ActivityUtil.getLocalizedString(R.string.qc_err_verify_purchase) + "("
                            + ActivityUtil.getLocalizedString(R.string.qc_err_giab_network_down) + ")";
                }
            }
        }

        // Every error that is not re-queried ends in this one message box.
        ActivityUtil.openMsgBox(errText);
    }

    @Override
    public void onSuccess(String decContent) {
        // A null body counts as a failed verification.
        if (decContent == null) {
            ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_verify_purchase));
            return;
        }

        Log.d("BillMgr", "query order state decContent = " + decContent);
        try {
            // A missing or non-boolean "status" throws JSONException here, as does a missing
            // "message" when status is false; both go to the catch below.
            JSONObject replJson = new JSONObject(decContent);
            JSONObject replJsonData;
            // 检查返回的是否是Json对象，且里面没有错误
            boolean statusOK = replJson.getBoolean("status");

            if (!statusOK) {
                String message = replJson.getString("message");
                ActivityUtil.openMsgBox(message);
                return;
            }

            // A reply with status true but no data object hands the payload to the purchase
            // callback.
            replJsonData = replJson.optJSONObject("data");
            if (replJsonData == null) {
                //标记一下这个请求是失败了
                CallbackRegistry.getCallback().iabPurchaseCallback(orderPayload);
                return;
            }

            statusOK = replJson.getBoolean("status");

            if (!statusOK) {
                String errMessage = replJson.optString("message");
                if (!TextUtils.isEmpty(errMessage)) {
                    ActivityUtil.showToast(errMessage);
                }
                return;
            }

            // The order status is read from the data object; the toasts below show the top-level
            // message.
            String p_status = replJsonData.getString("status");

            // Example: data {"status":"finish"} consumes the purchase with the order id and the
            // payload's "extra" value, or an empty string if there is none.
            if ("finish".equals(p_status)) {
                // 验证通过后
                PaymentUtil.consumePurchase(orderId, orderPayload.optString("extra"));
            } else if ("retry".equals(p_status)) {
                // Retries carry no counter, so the query repeats until the server returns another
                // status.
                PaymentUtil.checkPayStatus(productId, orderId, orderPayload);
                return;
            } else if ("pending".equals(p_status)) {
                // 几秒钟后再去查询一次
                try {
                    // Sleeps on the callback's own thread; an interrupt skips the new query and
                    // ends the polling.
                    Thread.sleep(2000);
                    PaymentUtil.checkPayStatus(productId, orderId, orderPayload);
                } catch (InterruptedException e) {
                    //ignore it.
                }
                return;
            } else if ("hang".equals(p_status)
                    || "invalid".equals(p_status)) {
                // 中断
                String errMessage = replJson.optString("message");
                // hang and invalid stop here, showing the top-level message when there is one.
                if (!TextUtils.isEmpty(errMessage)) {
                    ActivityUtil.showToast(errMessage);
                }
                return;
            } else {
                // Any other status is handled the same way as hang and invalid.
                String errMessage = replJson.optString("message");
                if (!TextUtils.isEmpty(errMessage)) {
                    ActivityUtil.showToast(errMessage);
                }
                return;
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
            // A malformed reply is reported, and shown as a failed verification.
            ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_verify_purchase));
            ApiClient.reportError("queryOrderState JSONException" + e2.toString() + e2.getLocalizedMessage());
        }
    }
}
