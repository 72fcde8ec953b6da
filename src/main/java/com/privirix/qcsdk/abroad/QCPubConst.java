/*
 * Holds shared constants: JSON field names exchanged with the SDK, Android package names of share
 * target apps, permission setting keys, in-app billing result codes, language codes and push
 * platform names. Some keys share a value. KeyName_PRICE and KeyPrice are both "price", and
 * KeyName_SKU and KeyProductId are both "sku", so one JSONObject can hold only a single entry for
 * each pair.
 */
package com.privirix.qcsdk.abroad;

public final class QCPubConst {
    //Key of JSONObject
    public static final String KeyName_SKUs = "sku_list";
    public static final String KeyName_ServerID = "server_id";
    public static final String KeyName_SKU = "sku";
    public static final String KeyName_SKUType = "sku_type";
    public static final String KeyName_RMB = "cny_cent"; //以分为单位
    public static final String KeyName_USD = "usd_price";
    public static final String KeyName_PRICE = "price";
    public static final String KeyName_NotifyURL = "notify_url";
    public static final String KeyName_Extra = "extra";
    public static final String KeyName_OrderId = "order_id";
    public static final String KeyName_CurrencyCode = "currency_code";
    public static final String KeyMethod = "method";
    public static final String KeyDefEvent = "def_event";
    public static final String KeyCurrency = "currency";
    public static final String KeyPrice = "price";
    public static final String KeyProductId = "sku";
    public static final String KeyProductDesc = "sku_desc";
    public static final String KeyCnyPrice = "cny_price";

    public static final String kConfigLanguage = "language";
    /**
     * These are Android application package ids, not display names, so any comparison must use
     * these exact strings.
     */
    public static final String Line = "jp.naver.line.android";
    public static final String Facebook = "com.facebook.katana";
    public static final String Twitter = "com.twitter.android";
    public static final String Instagram = "com.instagram.android";
    public static final String TikTok = "com.ss.android.ugc.trill";
    public static final String Zhiliaoapp = "com.zhiliaoapp.musically";

    public static final String kPermissionHint = "permission_hint";
    public static final String kPermissionDesc = "permission_description";
    public static final String kRequiredPermissions = "required_permissions";
    public static final String kPermissions = "permissions";
    public static final String kAddDefaultPermissionHint = "add_default_permission_hint";
    public static final String kPermissionRejectResult = "permission_reject_result";

    //IAB
    public static final int Iab_OK = 0;
    /**
     * Codes 0 to 9 are consecutive and distinct, with -1 kept apart for an unspecified result.
     * Callers receive and compare plain ints rather than an enum.
     */
    public static final int Iab_Purchased = 1;
    public static final int Iab_Pending = 2;
    public static final int Iab_Cancelled = 3;
    public static final int Iab_VerificationFailed = 4;
    public static final int Iab_ServiceBroken = 5;
    public static final int Iab_ServiceUnavailable = 6;
    public static final int Iab_NeedConsumption = 7; // 购买成功但没有消耗。
    public static final int Iab_CannotConsume = 8; // 无法消耗。
    public static final int Iab_NotOwned = 9; // 未拥有该产品。
    public static final int Iab_Unspecified = -1;

    // 语言种类枚举
    public static final String TRADITIONAL_CHINESE = "zh_TW";
    public static final String SIMPLIFIED_CHINESE = "zh_CN";
    public static final String Thai = "th";
    public static final String Indonesian = "id";
    public static final String ENGLISH = "en";
    public static final String Japanese = "ja";

    //推送Platform
    public static final String PUSH_PLATFORM_APNS = "APNS";
    public static final String PUSH_PLATFORM_FIREBASE = "FIREBASE";
    public static final String PUSH_PLATFORM_GETUI = "GETUI";
    public static final String PUSH_PLATFORM_JPUSH = "JPUSH";
}
