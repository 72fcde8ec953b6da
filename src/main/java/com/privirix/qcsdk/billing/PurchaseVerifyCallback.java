/*
 * Handles the server reply to a purchase verification. It carries a count of retries left, which
 * falls by one on each network error, null body or reply without data. At zero, the payload goes
 * to the purchase callback as a failure. A finish status consumes the purchase, retry verifies
 * again after two seconds with the same count, and pending hands over to a pay-status query.
 */
package com.privirix.qcsdk.billing;

import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.privirix.qcsdk.util.ActivityUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseVerifyCallback implements HttpUtil.ResponseCallback {

    /**
     * Retries left: 2 allows two more verify calls, with counts 1 and 0, before the failure
     * callback.
     */
    public final int retryCount;
    public final JSONObject orderPayload;
    public final String productId;
    public final Purchase purchase;

    public PurchaseVerifyCallback(int retryCount, JSONObject orderPayload, String productId, Purchase purchase) {
        this.retryCount = retryCount;
        this.orderPayload = orderPayload;
        this.productId = productId;
        this.purchase = purchase;
    }


    @Override
    public void onError(int statusCode, String errString, Exception ex) {
        if ( retryCount > 0 ) {
            // Sends the verification again with one fewer retry.
            PaymentUtil.verifyPurchase(orderPayload, retryCount - 1);
        }
        else {
            //标记一下这个请求是失败了
            try {
                // Writes the error text and code into the payload object itself before the
                // callback receives it; a null payload is passed on unchanged.
                JSONObject jsonObject = orderPayload;
                if ( null != jsonObject ) {
                    jsonObject.put("respMessage", errString);
                    jsonObject.put("respCode", statusCode);
                }

                CallbackRegistry.getCallback().iabPurchaseCallback(orderPayload);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSuccess(String decContent) {
        // The do/while(false) block lets each branch break out to the single end of the method.
        do {
            if ( decContent == null) {
                if (retryCount > 0) {
                    PaymentUtil.verifyPurchase(orderPayload, retryCount - 1);
                } else {
                    //标记一下这个请求是失败了
                    CallbackRegistry.getCallback().iabPurchaseCallback(orderPayload);
                }
                return;
            }

            Log.d("BillMgr", "verify decContent = " + decContent);
            try {
                // A missing status, or a missing message when status is false, throws
                // JSONException; it is only reported, and nothing is shown to the user.
                JSONObject replJson = new JSONObject(decContent);
                JSONObject replJsonData;
                // 检查返回的是否是Json对象，且里面没有错误
                boolean statusOK = replJson.getBoolean("status");

                // A false status shows the server message and does not retry.
                if (!statusOK) {
                    String message = replJson.getString("message");
                    ActivityUtil.openMsgBox(message);
                    break;
                }

                replJsonData = replJson.optJSONObject("data");
                if ( replJsonData == null) {
                    if ( retryCount > 0 ){
                        PaymentUtil.verifyPurchase( orderPayload, retryCount-1 );
                    }
                    else {
                        //标记一下这个请求是失败了
                        CallbackRegistry.getCallback().iabPurchaseCallback(orderPayload);
                    }

                    break;
                }

                statusOK = replJson.getBoolean("status");

                if (!statusOK) {
                    String errMessage = replJson.optString("message");
                    if( !TextUtils.isEmpty(errMessage) ) {
                        ActivityUtil.showToast(errMessage);
                    }
                    break;
                }

                // Fetches the same data object again, now with a strict getter.
                replJsonData = replJson.getJSONObject("data");
                String p_status = replJsonData.getString("status");

                if ( "finish".equals(p_status) ) {
                    // Consumes the purchase by product id, with the payload's "extra" value or an
                    // empty string.
                    PaymentUtil.consumePurchase(productId, orderPayload.optString("extra"));
                }
                else if( "retry".equals(p_status) ) {
                    // 稍后重试
                    try {
                        Thread.sleep(2000);
                        // Passes the same retryCount, so server-requested retries do not use up
                        // the budget; an interrupt drops the retry.
                        PaymentUtil.verifyPurchase(orderPayload, retryCount);
                    }
                    catch (InterruptedException ignored)
                    {
                        //ignore it.
                    }

                    break;
                }
                else if ( "pending".equals(p_status) ) {
                    // 继续去查
                    PaymentUtil.checkPayStatus(purchase.getOrderId(), productId, orderPayload);
                }
                else {
                    // Any other status shows the top-level message, if there is one.
                    String errMessage = replJson.optString("message");
                    if( !TextUtils.isEmpty(errMessage) ) {
                        ActivityUtil.showToast(errMessage);
                    }
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
                ApiClient.reportError("verifyIabPurchase JSONException" + e2.toString() + e2.getLocalizedMessage());
            }
        }while (false);
    }
}
