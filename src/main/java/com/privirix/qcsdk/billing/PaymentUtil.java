/*
 * Static helpers for the SDK's Google Play in-app purchase flow, plus a few unrelated utilities.
 * startPurchase requires a logged-in account and takes SkuDetails from SkuCache or queries them
 * through BillingExecutor. checkUserPay then asks the server whether that price may be paid before
 * its success runnable runs. onPurchaseResult turns store result codes into game callbacks,
 * verifyPurchase posts a cached purchase and caller order data to the server, and consumePurchase
 * hands a cached purchase to BillingExecutor. The remaining helpers share a file through a
 * chooser, request SMS or email codes, format and parse dates, and store preferences with keys run
 * through CryptoUtil.md5Hex and values through CryptoUtil.aesEncrypt.
 */
package com.privirix.qcsdk.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.abroad.misc.SendSelectorReceiver;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.AppLanguageUtils;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 支付 Util 类
 */
public class PaymentUtil {

    // 检查支付状态
    public static void checkPayStatus(String outTradeNo, String sku,JSONObject json) {
        // Posts only the order number and returns at once; the status arrives later in
        // OrderStateCallback, which is also given json and sku to act on.
        Map<String, String> header = new HashMap<>();
        // Each payment request here sends this bearer token and language header pair, read from
        // AccountManager and the app settings at call time.
        header.put("Authorization", "Bearer " + AccountManager.INSTANCE.getAccessToken());
        header.put("Accept-Language", AppLanguageUtils.getCurAppLanguage());

        Map<String, Object> postBody = new HashMap<>();
        postBody.put("out_trade_no", outTradeNo);

        ApiClient http = new ApiClient();
        // buildSdkUrl fills the host placeholder with the region prefix before the request is
        // sent.
        http.sendRequest(new String[]{buildSdkUrl("https://%s.gamesdk.example/v2/pay/status")}, header, postBody,
                HttpUtil.HttpMethod.POST, new OrderStateCallback(json,sku,outTradeNo));
    }

    /*
     * 校验内购结果
     */
    public static void verifyPurchase(JSONObject info, int level) {
        // One try covers the whole method. A missing sku, server_id, order_id, cny_cent or
        // usd_price in info throws JSONException, is printed, and no request is sent. notify_url
        // and extra use optString and default to empty strings.
        try {
            String sku = info.getString("sku");
            // Both the Purchase and its SkuDetails must already be in SkuCache for this sku; if
            // either is missing the method logs and returns with no callback.
            Purchase purchase = SkuCache.instance.getPurchase(sku);
            SkuDetails details = SkuCache.instance.getSkuDetails(sku);
            if (purchase == null) {
                Log.e("BillMgr", "verifyIabPurchase: purchase null");
                return;
            }
            if (details == null) {
                Log.e("BillMgr", "verifyIabPurchase: details null");
                return;
            }
            // The static test product skips the server and goes straight to consumption with an
            // empty channel.
            if ("android.test.purchased".equals(sku)) {
                consumePurchase(sku, "");
                return;
            }

            long price;
            try {
                // Micros divided by 10000 give hundredths of the currency unit, rounded half up:
                // 4,995,000 micros is 499.5 and becomes 500. The fallback uses integer division,
                // which truncates the same value to 499.
                price = BigDecimal.valueOf(details.getPriceAmountMicros())
                        .divide(BigDecimal.valueOf(10000), 0, BigDecimal.ROUND_HALF_UP).longValue();
            } catch (Exception e) {
                e.printStackTrace();
                price = details.getPriceAmountMicros() / 10000;
            }

            Map<String, String> header = new HashMap<>();
            header.put("Authorization", "Bearer " + AccountManager.INSTANCE.getAccessToken());
            header.put("Accept-Language", AppLanguageUtils.getCurAppLanguage());

            Map<String, Object> postBody = new HashMap<>();
            // A non-numeric game id makes parseInt throw; the outer catch prints it and nothing is
            // sent.
            postBody.put("game_id", Integer.parseInt(ActivityUtil.getQcGameID()));
            postBody.put("server_id", info.getInt("server_id"));
            postBody.put("product_id", sku);
            postBody.put("product_desc", details.getTitle());
            postBody.put("channel", "google");
            // trade_no is the caller's order id from info, while out_trade_no below is the store's
            // order id from the Purchase. Both go in the same body.
            postBody.put("trade_no", info.getString("order_id"));
            postBody.put("price", price);
            // cny_price and usd_price are passed through from info as given; only price and
            // currency are derived from the store details.
            postBody.put("cny_price", info.getLong("cny_cent"));
            postBody.put("usd_price", info.getLong("usd_price"));
            postBody.put("currency", details.getPriceCurrencyCode());
            postBody.put("notify_url", info.optString("notify_url"));
            postBody.put("extra", info.optString("extra"));
            postBody.put("out_trade_no", purchase.getOrderId());
            // The store signature and original purchase JSON are sent unchanged with the order.
            postBody.put("purchase_sign", purchase.getSignature());
            postBody.put("purchase_json", purchase.getOriginalJson());

            ApiClient http = new ApiClient();
            // level, info, sku and the Purchase go to PurchaseVerifyCallback; level is not used in
            // this method itself.
            http.sendRequest(new String[]{buildSdkUrl("https://%s.gamesdk.example/v2/pay/notify")}, header, postBody,
                    HttpUtil.HttpMethod.POST, new PurchaseVerifyCallback(level,info,sku,purchase));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 查询消耗
     */
    public static void consumePurchase(String sku, String channel) {
        Log.d("BillMgr", "consume");
        // The purchase is looked up again by sku rather than passed in, so it must still be cached
        // when this runs.
        Purchase purchase = SkuCache.instance.getPurchase(sku);
        // A null channel becomes an empty string, and below a null original JSON becomes an empty
        // object, so BillingExecutor receives non-null strings.
        if (channel == null) {
            channel = "";
        }
        String originalJson = purchase.getOriginalJson();
        if (originalJson == null) {
            originalJson = "{}";
        }

        BillingExecutor.instance.consumeBySku(sku, channel, originalJson);
    }

    /*
     * 发起购买
     */
    public static void startPurchase(final Activity activity, final String sku) {
        // With no logged-in account, only a localized toast is shown and no purchase flow or
        // server call starts.
        if (AccountManager.INSTANCE.getLoginType() == AccountInfo.LoginType.None) {
            ActivityUtil.showToast(ActivityUtil.getLocalizedString(R.string.qc_msg_need_login));
            return;
        }

        Log.d("BillMgr", "purchase");
        BillingExecutor e = BillingExecutor.instance;
        SkuDetails details = SkuCache.instance.getSkuDetails(sku);
        if (details != null) {
            // Cached details go straight to the server price check, with a PurchaseRunnable built
            // from the executor, activity and details as its success action.
            PaymentUtil.checkUserPay(activity, details, new PurchaseRunnable(e, activity, details));
        } else {
            final List<String> skuList = new ArrayList<>(1);
            skuList.add(sku);
            // Both executor retry counters are reset before a fresh query, so counts from an
            // earlier query do not carry over.
            e.sameCodeRetries = e.disconnectRetries = 0;
            final SkuDetailsResponseHandler handler = new SkuDetailsResponseHandler(e, activity, sku);
            // Without cached details, the one sku is queried as an in-app product once the
            // executor is ready. SkuDetailsResponseHandler gets the result together with the
            // activity and sku.
            e.runWhenReady(new SkuDetailsQueryTask(e, SkuDetailsParams.newBuilder()
                    .setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build(), handler));
        }
    }

    /**
     * succesRunnable runs only through PurchaseCheckCallback after the server check. With null details
     * it is never run.
     */
    public static void checkUserPay(final Activity activity, final SkuDetails hSkuDetails, final Runnable succesRunnable) {
        if (hSkuDetails == null) {
            Log.e("BillMgr", "userPayCheck: details null");
            return;
        }
        long realPrice;
        try {
            // Uses the same micros-to-hundredths rounding as verifyPurchase, so the check and the
            // later notify report the same price for a product.
            realPrice = BigDecimal.valueOf(hSkuDetails.getPriceAmountMicros())
                    .divide(BigDecimal.valueOf(10000), 0, BigDecimal.ROUND_HALF_UP).longValue();
        } catch (Exception e) {
            e.printStackTrace();
            realPrice = hSkuDetails.getPriceAmountMicros() / 10000;
        }

        Map<String, String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + AccountManager.INSTANCE.getAccessToken());
        header.put("Accept-Language", AppLanguageUtils.getCurAppLanguage());

        Map<String, Object> postBody = new HashMap<>();
        postBody.put("price", realPrice);
        postBody.put("currency", hSkuDetails.getPriceCurrencyCode());

        // buildSdkUrl substitutes the domain first. The remaining two %s take price and currency,
        // giving for example ".../pay/check?price=499&currency=USD". The values travel in the
        // query string because the request is a GET.
        final String checkUrl = String.format(Locale.getDefault(),
                buildSdkUrl("https://%s.gamesdk.example/pay/check") +
                        "?" + "price" + "=%s&" +
                        "currency" + "=%s"
                , realPrice, hSkuDetails.getPriceCurrencyCode());
        final ApiClient http = new ApiClient();
        // The single-element URL array and null body are passed with GET. PurchaseCheckCallback
        // holds the runnable, activity and details for when the reply arrives.
        http.sendRequest(new String[]{checkUrl,},
                header, null, HttpUtil.HttpMethod.GET, new PurchaseCheckCallback(succesRunnable, activity,hSkuDetails));
    }

    /**
     * Offers the file at path to apps whose package name contains an entry of packageList,
     * granting each entry read access to the file URI first. A null or empty list, or a missing
     * file, shows a toast and returns. How the chooser is narrowed depends on the platform
     * version. It is started for result with request code 10023.
     */
    public static void shareFile(final Activity activity, final String path, List<String> packageList) {
        if (packageList == null || packageList.size() <= 0) {
            ActivityUtil.showToast("Add apps to share");
            return;
        }

        // setup file URI to be shared
        final File file = new File(path);
        if (!file.exists()) {
            ActivityUtil.showToast("File not exists");
            return;
        }

        // get extension from path
        String extension = null;
        // The extension is the lower-cased text after the last dot. An empty name, a name ending
        // in a dot, or a name with no dot leaves it null; for example, "Shot.PNG" gives "png".
        if (file.exists() && !file.isDirectory()) {
            String fileName = file.getName();
            if (!fileName.equals("") && !fileName.endsWith(".")) {
                int i = fileName.lastIndexOf(".");
                if (i != -1) {
                    // Locale.US keeps lower-casing independent of the device locale, so
                    // locale-specific case rules cannot change the MimeTypeMap lookup.
                    extension = fileName.substring(i + 1).toLowerCase(Locale.US);
                }
            }
        }

        // get MIME type and create server share intent
        String mimeType = "file/*";
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType == null || mimeType.isEmpty()) {
                mimeType = "file/*";
            }
        }

        Uri uri = null;
        final Intent serverShare = new Intent();
        File existsFile = new File(path);
        // From N on, a FileProvider content URI is used, with an authority built from the app's
        // package name, because file URIs cannot be handed to other apps there. Earlier versions
        // pass a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".privirix.fileprovider", existsFile);
        } else {
            uri = Uri.fromFile(existsFile);
        }

        for (String packageName : packageList) {
            activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // add share intent params
        serverShare.setAction(Intent.ACTION_SEND);
        serverShare.putExtra(Intent.EXTRA_STREAM, uri);
        serverShare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        serverShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        serverShare.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        serverShare.setType(mimeType);

        // query all installed activities able to handle ACTION_SEND
        List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(serverShare, 0);
        if (resInfo.isEmpty()) {
            // no activity can handle the share intent
            return;
        }

        List<Intent> intentList = new ArrayList<>();
        List<ComponentName> excludedComponents = new ArrayList<>();

        for (ResolveInfo resolveInfo : resInfo) {
            boolean found = false;
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            for (String packageName : packageList) {
                // Matching uses contains, so an entry "mail" also matches "org.sample.mail.lite".
                // The break stops at the first entry that matches, giving at most one intent per
                // activity.
                if (activityInfo.packageName.contains(packageName)) {
                    found = true;
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setPackage(activityInfo.packageName);
                    intent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType(mimeType);
                    intentList.add(new LabeledIntent(intent, activityInfo.packageName, resolveInfo.labelRes, resolveInfo.icon));
                    break;
                }
            }
            if (!found) {
                excludedComponents.add(new ComponentName(activityInfo.packageName, activityInfo.name));
            }
        }

        final Intent chooserIntent;
        // Before M, the first matching intent becomes the chooser's main intent and the rest
        // become initial intents; with no match a toast is shown and nothing starts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (intentList.size() <= 0) {
                ActivityUtil.showToast("No apps to share");
                return;
            }
            // execute share intent with custom chooser activity
            Intent serverIntent = intentList.remove(0);
            chooserIntent = Intent.createChooser(serverIntent, "Send...");
            if (chooserIntent == null) {
                return;
            }
            // add extra server options
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList
                    .toArray(new Parcelable[intentList.size()]));
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Between M and N, the chooser wraps an empty intent and lists the matching intents as
            // initial intents.
            chooserIntent = Intent.createChooser(new Intent(), "Send...");
            if (chooserIntent == null) {
                return;
            }
            // add extra server options
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList
                    .toArray(new Parcelable[intentList.size()]));
        } else {
            // From N on, the original send intent is wrapped and every non-matching component is
            // excluded, leaving only matching apps in the list.
            if (intentList.size() <= 0) {
                ActivityUtil.showToast("No apps to share");
                return;
            } else {
                chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, serverShare);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Send...");
                chooserIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excludedComponents.toArray(new ComponentName[excludedComponents.size()]));
            }
        }

        Intent intent = new Intent(activity, SendSelectorReceiver.class);
        intent.setAction("com.privirix.qcsdk.abroad.misc.SendSelectorReceiver.SEND_SUCCESS");
        // Request code 10023 is shared with startActivityForResult below. FLAG_UPDATE_CURRENT
        // makes repeated calls reuse one PendingIntent; FLAG_MUTABLE (required from S on) lets the
        // chooser fill in the chosen component.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 10023, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // run share intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // EXTRA_CHOSEN_COMPONENT_INTENT_SENDER exists from API 22, so on older versions the
            // SendSelectorReceiver broadcast is not attached.
            chooserIntent.putExtra(Intent.EXTRA_CHOSEN_COMPONENT_INTENT_SENDER, pendingIntent.getIntentSender());
        }
        // Activities that resolve the chooser intent also get read and write access to the URI, on
        // top of the read grants made for packageList above.
        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        activity.startActivityForResult(chooserIntent, 10023);
    }

    /*
     * 内购具体返回
     */
    public static void onPurchaseResult(List<Purchase> purchaseList, int resultCode, String errorMsg, String errorLog) {
        // states 0 and 1 are not reported as errors
        if (resultCode != 0 && resultCode != 1) {
            // Any code other than 0 and 1 first shows a non-empty errorMsg in a dialog on the
            // current activity.
            if (errorMsg != null && !errorMsg.equals("")) {
                ActivityUtil.openMsgBox(errorMsg, ActivityUtil.DialogAction.ShowMsg, ActivityUtil.getCurrentActivity());
            }
            // Each purchase gets one report with its order id, sku, code and errorLog; a null list
            // sends a single generic report instead.
            if (purchaseList != null) {
                for (Purchase item : purchaseList) {
                    ApiClient.reportError(item.getOrderId() + " " + item.getSku() + " state=" + resultCode + " " + errorLog);
                }
            } else {
                ApiClient.reportError("iabPurchaseCallback purchase state=" + resultCode + " " + errorLog);
            }
        }

        // 5 and unlisted codes send one state-only callback, and unlisted codes also log. 2 sends
        // no callback. 3, 4, 6 and 9 send one callback per purchase with its sku. 0, 1 and 7 add
        // the order id. Code 7 with two purchases therefore gives two error reports from above,
        // then two callbacks with state 7, sku and order_id.
        switch (resultCode) {
            case 5: {
                Log.i("BillMgr", "service broken, need retry");
                try {
                    JSONObject result = new JSONObject();
                    result.put("state", resultCode);
                    result.put("channel", "google");
                    CallbackRegistry.getCallback().iabPurchaseCallback(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case 3:
            case 4:
            case 6:
            case 9: {
                try {
                    // With no purchase list, only the state and channel are sent, so the receiver
                    // cannot tell which product the code concerns.
                    if (purchaseList == null) {
                        JSONObject result = new JSONObject();
                        result.put("state", resultCode);
                        result.put("channel", "google");
                        CallbackRegistry.getCallback().iabPurchaseCallback(result);
                        return;
                    }

                    for (Purchase purchase : purchaseList) {
                        JSONObject result = new JSONObject();
                        result.put("sku", purchase.getSku());
                        result.put("state", resultCode);
                        result.put("channel", "google");
                        CallbackRegistry.getCallback().iabPurchaseCallback(result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }
            case 2: {
                break;
            }
            case 0:
            case 1:
            case 7: {
                // A success-type code without purchases sends no callback, only an error report.
                if (purchaseList == null) {
                    ApiClient.reportError("iabPurchaseCallback " + resultCode + " with null purchaseList");
                    return;
                }
                for (Purchase purchase : purchaseList) {
                    try {
                        JSONObject result = new JSONObject();
                        result.put("state", resultCode);
                        result.put("sku", purchase.getSku());
                        result.put("order_id", purchase.getOrderId());
                        result.put("channel", "google");
                        CallbackRegistry.getCallback().iabPurchaseCallback(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            default: {
                try {
                    JSONObject result = new JSONObject();
                    result.put("state", resultCode);
                    result.put("channel", "google");
                    CallbackRegistry.getCallback().iabPurchaseCallback(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e("BillMgr", "State = " + resultCode + ", " + errorLog);
                break;
            }
        }
    }

    /**
     * A URL containing the partner host string is returned unchanged. Any other URL has its %s
     * replaced by "sdk-sg" when SdkConfig.region is Singapore, or by "sdk-hw" for every other
     * region.
     */
    public static String buildSdkUrl(final String url) {
        if (url.contains("sdk.partner.example")) {
            return url;
        }
        String domain = SdkConfig.Region.Singapore.equals(SdkConfig.region) ? "sdk-sg" : "sdk-hw";
        return String.format(Locale.getDefault(), url, domain);
    }

    public static String formatDate(final Date date, final String format) {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe. An
        // invalid pattern throws IllegalArgumentException to the caller.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.format(date);
    }

    /**
     * An SMS or Email channel picks the endpoint; any other channel logs and returns before the
     * progress bar is shown. For binding, the jwt from params becomes the bearer token and the
     * phone or email is sent. Registration sends the email as the account, and a password change
     * sends the account. An action outside these three sends only the endpoint and language header
     * with an empty body.
     */
    public static void requestCaptcha(final AccountAction accountAction, final CodeChannel codeChannel, final HashMap<String, String> params, final String buttonLabel, final SuccessCallback callback) {
        final Map<String, String> headerMap = new HashMap<>();
        final Map<String, Object> postMap = new HashMap<>();
        headerMap.put("Accept-Language", AppLanguageUtils.getCurAppLanguage());

        String sendUrl = "";
        switch (codeChannel) {
            case SMS:
                sendUrl = buildSdkUrl("https://%s.gamesdk.example/sms");
                break;
            case Email:
                sendUrl = buildSdkUrl("https://%s.gamesdk.example/email");
                break;
            default:
                Log.e("CAPTCHA", "Unknown method");
                return;
        }

        switch (accountAction) {
            case BindAccountInfo:
                headerMap.put("Authorization", "Bearer " + params.get("jwt"));
                postMap.put("channel", "bind");
                switch (codeChannel) {
                    case SMS:
                        postMap.put("phone", params.get("phone"));
                        break;
                    case Email:
                        postMap.put("email", params.get("email"));
                        break;
                }
                break;
            case Register:
                postMap.put("account", params.get("email"));
                postMap.put("channel", "register");
                break;
            case ChangePassword:
                postMap.put("account", params.get("account"));
                postMap.put("channel", "password");
                break;
        }

        // The progress bar is shown before the request. CaptchaSendCallback receives the channel,
        // button label and success callback to handle the reply.
        ActivityUtil.showProgressBar();
        final ApiClient http = new ApiClient();
        http.sendRequest(new String[]{sendUrl}, headerMap, postMap, HttpUtil.HttpMethod.POST,
                new CaptchaSendCallback(codeChannel, buttonLabel, callback));
    }

    // ------------------------------------------------------------------------------------------
    // 加密的 prefs 相关

    public static Date parseDate(final String date, String format) {
        // Null or empty text returns null without parsing. Text that fails to parse prints the
        // error and also returns null, so callers must handle null.
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        try {
            return simpleDateFormat.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Replaces the whole file. The editor clears every existing entry, then stores each pair whose
     * value is non-null with a hashed key and encrypted value. values must be at least as long as
     * keys. The caller's arrays are overwritten in place with the hashed and encrypted forms.
     */
    public static void replacePrefs(String fileName, String[] keys, String[] values) {
        try {
            if (keys != null) {
                for (int i = 0; i < keys.length; i++) {
                    if (values[i] == null) {
                        continue;
                    }
                    // If hashing or encryption throws partway, the catch is reached before edit(),
                    // so the stored file is unchanged, though some array entries may already be
                    // replaced.
                    keys[i] = CryptoUtil.md5Hex(keys[i]);
                    values[i] = CryptoUtil.aesEncrypt(values[i], "REPLACE_WITH_KEY");
                }
            }

            SharedPreferences prefs = ActivityUtil.getAppContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            if (keys != null) {
                for (int i = 0; i < keys.length; i++) {
                    if (values[i] == null) {
                        editor.remove(keys[i]);
                    } else {
                        editor.putString(keys[i], values[i]);
                    }
                }
            }
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putEncryptedPref(String fileName, String key, String value) {
        // The key is hashed the same way as in getEncryptedPref and replacePrefs, so all three
        // read and write the same entries.
        key = CryptoUtil.md5Hex(key);

        SharedPreferences prefs = ActivityUtil.getAppContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A null value removes the entry. An encryption failure is printed and returns before
        // apply, so the old value stays.
        if (value == null) {
            editor.remove(key);
        } else {
            try {
                value = CryptoUtil.aesEncrypt(value, "REPLACE_WITH_KEY");
                editor.putString(key, value);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        editor.apply();
    }

    public static String getEncryptedPref(String fileName, String key) {
        // Reads the entry written by putEncryptedPref or replacePrefs and decrypts it. A missing
        // key gives null, and a decryption failure is printed and also gives null.
        key = CryptoUtil.md5Hex(key);

        SharedPreferences prefs = ActivityUtil.getAppContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
        try {
            String result = prefs.getString(key, null);
            if (result != null) {
                result = CryptoUtil.aesDecrypt(result, "REPLACE_WITH_KEY");
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
