/*
 * Handles the server's answer to a purchase check. A reply with status true runs callback. A
 * refusal whose code is 200 or absent is read from data.status: 1 opens the age dialog and runs
 * callback after the birthday is sent through BirthdayUpdateCallback and confirmed, and 2 shows a
 * monthly limit notice. Timeouts repeat PaymentUtil.checkUserPay with the same activity, sku
 * details and callback, and other failures show an error box or toast.
 */
package com.privirix.qcsdk.billing;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.SkuDetails;
import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.util.ActivityUtil;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * desc: 支付回调
 */
public final class PurchaseCheckCallback implements HttpUtil.ResponseCallback {

    /**
     * Runs when buying may go on; may be null.
     */
    public final Runnable callback; // 回调处理类
    /**
     * Hosts the dialogs and is passed back to checkUserPay when the check is repeated.
     */
    public final Activity activity; // 上下文参数
    /**
     * Used only to repeat the check after a timeout.
     */
    public final SkuDetails skuDetails; // 商品信息

    public PurchaseCheckCallback(Runnable callback, Activity activity, SkuDetails skuDetails) {
        this.callback = callback;
        this.activity = activity;
        this.skuDetails = skuDetails;
    }

    /**
     * A timeout under code 200 or 408 re-runs the check with the same sku and callback, with no
     * retry limit. Any other failure shows an error box.
     */
    @Override
    public void onError(int code, String msg, Exception exception) {
        // 网络请求失败
        if ((code != 200 && code != 408) || !(exception instanceof TimeoutException || exception instanceof SocketTimeoutException)) {
            // Example: code 500 shows the verify purchase text with "(500)". Code 408 with a
            // SocketTimeoutException skips this branch and retries, while code 408 with any other
            // exception lands here.
            String error = ActivityUtil.getLocalizedString(R.string.qc_err_verify_purchase) + "(" + code + ")";

            // 客户端错误码
            if (code == 0 || code == -1) {
                // For client-side codes 0 and -1, a non-empty msg replaces the number with an SSL,
                // host lookup or network down reason; an empty msg keeps "(0)" or "(-1)".
                if (!TextUtils.isEmpty(msg)) {
                    if (msg.contains("SSL")) {
                        error = ActivityUtil.getLocalizedString(R.string.qc_err_verify_purchase) + "(" + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_ssl_fail) + ")";
                    } else if (msg.contains("host") || msg.contains("hostname")) {
                        error = ActivityUtil.getLocalizedString(R.string.qc_err_verify_purchase) + "(" + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_host_lookup) + ")";
                    } else {
                        error = ActivityUtil.getLocalizedString(R.string.qc_err_verify_purchase) + "(" + ActivityUtil.getLocalizedString(R.string.qc_err_giab_network_down) + ")";
                    }
                }
            }
            ActivityUtil.openMsgBox(error);
        } else {
            PaymentUtil.checkUserPay(activity, skuDetails, callback);
        }
    }

    @Override
    public void onSuccess(String decContent) {
        if(null == decContent) {
            ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_verify_purchase));
        } else {
            Log.d("BillMgr", "user pay check decContent = " + decContent);
            try {
                JSONObject wrapper = new JSONObject(decContent);
                // A missing or non-boolean status throws and goes to the catch below.
                boolean status = wrapper.getBoolean("status");
                if (status) { // 成功
                    if (callback != null) {
                        callback.run();
                    }
                } else { // 失败
                    // A missing code defaults to -101, so a refusal without a code is handled like
                    // code 200. Example: status false with data.status 2 reaches the limit notice.
                    int code = wrapper.optInt("code", -101);
                    if (code == 200 || code == -101) {
                        JSONObject data = wrapper.optJSONObject("data");
                        // Without a data object, the generic verify purchase box is shown.
                        if (null == data) {
                            ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_verify_purchase));
                        } else {
                            // A missing data.status reads as 0 and falls to the default branch,
                            // which shows data.message as a toast when present.
                            int purchaseStatus = data.optInt("status");
                            switch (purchaseStatus) {
                                case 1: { // 未确认, 请输入生日后继续购买
                                    // The dialog is built on the UI thread through runOnUIThread.
                                    // callback runs only after the server confirms the birthday
                                    // update, so a refused or failed update leaves the purchase
                                    // stopped.
                                    Runnable turnOnUi = new Runnable() {
                                        @Override
                                        public void run() {
                                            // 打开年龄验证对话框
                                            AgeDialogHost.getInstance().show(activity, new AgeVerificationDialog.AgeConfirmListener() {
                                                @Override
                                                public void onSuccess(String birthday) { // 确认成功, 处理回调
                                                    // 验证身份后继续购买
                                                    Runnable onDone = new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (null != callback) {
                                                                callback.run();
                                                            }
                                                        }
                                                    };

                                                    // 提交生日信息
                                                    BirthdayUpdateCallback.send(birthday, onDone);
                                                }
                                            });
                                        }
                                    };
                                    ActivityUtil.runOnUIThread(turnOnUi);
                                } break;
                                case 2: { // 超出限制
                                    Runnable uiRunner = new Runnable() {
                                        @Override
                                        public void run() {
                                            AgeDialogHost dialogHost = AgeDialogHost.instance;
                                            // Fixed Japanese notice of the monthly purchase limit
                                            // tiers by age, shown in a CustomAlertDialog on the UI
                                            // thread; callback does not run.
                                            String desc = "今月の購入上限金額に達しています。\n"
                                                    + "月が切り替わるまで、課金アイテムを購入することはできません。\n\n"
                                                    + "購入金額上限は下記のとおりです。\n"
                                                    + "16歳未満\u3000\u3000\u3000\u3000\u3000\u30001ヶ月\u30005000円まで\n"
                                                    + "16歳以上18歳未満\u3000\u30001ヶ月\u300020000円まで\n"
                                                    + "18歳以上\u3000\u3000\u3000\u3000\u3000\u3000 制限なし";
                                            CustomAlertDialog.create(activity, null, desc, false, false,false).show();
                                        }
                                    };
                                    ActivityUtil.runOnUIThread(uiRunner);
                                } break;
                                default: {
                                    String message = data.optString("message");
                                    if (!TextUtils.isEmpty(message)) {
                                        ActivityUtil.showToast(message);
                                    }
                                } break;
                            }
                        }
                    } else {
                        // Any other code shows the top-level message as a toast when present;
                        // callback does not run.
                        String message = wrapper.optString("message");
                        if (!TextUtils.isEmpty(message)) {
                            ActivityUtil.showToast(message);
                        }
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON is reported and shown as a failed check; callback does not run.
                e.printStackTrace();
                ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_verify_purchase));
                ApiClient.reportError("user pay check JSONException" + e.toString() + e.getLocalizedMessage());
            }
        }
    }
}
