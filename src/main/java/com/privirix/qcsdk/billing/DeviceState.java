/*
 * Collects device facts in static fields and one shared instance. refresh reads the operator name
 * on every call but loads deviceId from an encrypted preference only while it is still null, under
 * the instance lock. getAndroidId and getNetworkType query the system on each call and cache
 * nothing.
 */
package com.privirix.qcsdk.billing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * What the request headers say of the device: advertising id, activation id, operator and
 * network type.
 */
public final class DeviceState {
    public static final DeviceState instance = new DeviceState();

    /** Google advertising id, set by AdvertisingIdTask. */
    public static String gaid;
    public static String operators;
    public String deviceId;

    public static void refresh(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service, operators becomes null instead of the call failing.
        operators = tm == null ? null : tm.getNetworkOperatorName();
        synchronized (instance) {
            if (instance.deviceId == null) {
                // Once a non-null id is loaded, later refreshes keep it; a null result makes the
                // next refresh try again.
                instance.deviceId = PaymentUtil.getEncryptedPref("com.privirix.qcabroadsdk.ActivationCache", "device_id");
            }
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** "wifi", "mobile", "other", or null when offline. */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return null;
        }
        // Ethernet, VPN and any other connection type all report "other".
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                return "other";
        }
    }
}
