/*
 * Handles the server reply to a request that sends a verification code by SMS or email. On a reply
 * it parses the JSON body and shows the server's message when status is false. Otherwise it starts
 * a countdown on the button matching the channel, 60 on the primary button for email or 120 on the
 * secondary for SMS, then calls the optional success callback. On a transport error it shows
 * either a timeout dialog or a failed-send message with the status or a network cause appended.
 */
package com.privirix.qcsdk.billing;

import android.text.TextUtils;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.util.ActivityUtil;

import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public final class CaptchaSendCallback implements HttpUtil.ResponseCallback {
    public final CodeChannel channel;
    public final String buttonLabel;
    public final SuccessCallback callback;

    public CaptchaSendCallback(CodeChannel channel, String buttonLabel, SuccessCallback callback) {
        this.channel = channel;
        this.buttonLabel = buttonLabel;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String ret) {
        // The progress bar is hidden first on every path, including the null and JSON-failure
        // cases.
        ActivityUtil.hideProgressBar();

        // A null body counts as a failed send, and neither the countdown nor the callback runs.
        if (ret == null) {
            ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_send_CAPTCHA_code_failed));
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(ret);
            // A false "status" means the server refused, and its "message" is shown as is. A
            // missing key throws JSONException, shown as a failed send.
            if (!jsonObject.getBoolean("status")) {
                String errMsg = jsonObject.getString("message");
                ActivityUtil.openMsgBox(errMsg);
                return;
            }

            // A "data" object is required. Without it the JSONException skips the countdown and the
            // callback, and the send is shown as failed.
            jsonObject.getJSONObject("data");

            // Only the email path shows a toast. Both paths post the countdown to the UI thread
            // rather than running it here.
            switch (channel) {
                case Email:
                    ActivityUtil.showToast(ActivityUtil.getLocalizedString(R.string.qc_send_email_code));

                    ActivityUtil.runOnUIThread(new CountdownTask(CountdownButton.primary, 60, buttonLabel));
                    break;
                case SMS:
                    ActivityUtil.runOnUIThread(new CountdownTask(CountdownButton.secondary, 120, buttonLabel));
                    break;
            }

            // The callback is optional and runs only after the countdown has been posted.
            if (null != callback) {
                callback.onDone();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_send_CAPTCHA_code_failed));
        }
    }
    @Override
    public void onError(int status, String msg, Exception exception) {
        ActivityUtil.hideProgressBar();

        // A timeout exception under status 200 or 408 shows the timeout dialog; any other failure
        // shows the generic message.
        if (status == 200 || status == 408) {
            if (exception instanceof TimeoutException || exception instanceof SocketTimeoutException) {
                ActivityUtil.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityUtil.openMsgBox(ActivityUtil.getLocalizedString(R.string.qc_err_connection_timeout));
                    }
                });
                return;
            }
        }
        // By default the raw status is appended, e.g. status 500 gives the failed-send text
        // followed by (500).
        String errMsg = ActivityUtil.getLocalizedString(R.string.qc_err_send_CAPTCHA_code_failed) + "(" + status + ")";
        // For status 0 or -1 with a non-empty message, the status is replaced by a cause: SSL,
        // host lookup, or network down as the catch-all. With an empty message the text stays as
        // e.g. (0).
        if (status == 0 || status == -1) {
            if (!TextUtils.isEmpty(msg)) {
                // SSL validation
                if (msg.contains("SSL")) {
                    errMsg = ActivityUtil.getLocalizedString(R.string.qc_err_send_CAPTCHA_code_failed)
                            + "(" + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_ssl_fail) + ")";
                } else if (msg.contains("host") || msg.contains("hostname")) {
                    errMsg = ActivityUtil.getLocalizedString(R.string.qc_err_send_CAPTCHA_code_failed)
                            + "(" + ActivityUtil.getLocalizedString(R.string.qc_err_fb_share_host_lookup) + ")";
                } else {
                    errMsg = ActivityUtil.getLocalizedString(R.string.qc_err_send_CAPTCHA_code_failed)
                            + "(" + ActivityUtil.getLocalizedString(R.string.qc_err_giab_network_down) + ")";
                }
            }
        }

        // Unlike the timeout dialog, this message box is opened directly rather than through
        // runOnUIThread.
        ActivityUtil.openMsgBox(errMsg);
    }
}
