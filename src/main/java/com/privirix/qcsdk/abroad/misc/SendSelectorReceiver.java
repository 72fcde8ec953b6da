/*
 * Receives the broadcast sent after the user picks a target in a share chooser. It looks up the
 * chosen app's display label and reports it to the callback held by CallbackRegistry, as a JSON
 * object under the key appName. Any other action, or an intent with no extras, is ignored.
 */
package com.privirix.qcsdk.abroad.misc;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.privirix.qcsdk.billing.CallbackRegistry;

import org.json.JSONObject;

public class SendSelectorReceiver extends BroadcastReceiver {
    private static final String TAG = "SendSelectorReceiver";
    private static final String SEND_SUCCESS = "com.privirix.qcsdk.abroad.misc.SendSelectorReceiver.SEND_SUCCESS";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG , "The result of sharing, send selector intent:" + intent.getAction());
        if (!SEND_SUCCESS.equals(intent.getAction())) {
            return;
        }

        if (intent.getExtras() == null) {
            return;
        }

        // Every extra is treated as a ComponentName; a value of another type throws on the cast
        // and is skipped by the catch below, so each matching key produces its own callback.
        for (String key : intent.getExtras().keySet()) {
            try {
                ComponentName selectedComponentName = (ComponentName)intent.getExtras().get(key);
                String appName = "";
                PackageManager pm = context.getPackageManager();

                assert selectedComponentName != null;
                // A package that is not installed throws NameNotFoundException, which is also
                // caught, so no callback is sent for that key.
                ApplicationInfo appInfo = pm.getApplicationInfo(
                        selectedComponentName.getPackageName(),
                        PackageManager.GET_META_DATA);
                appName = (String) pm.getApplicationLabel(appInfo);

                Log.i(TAG, "Selected appName: " + appName);
                JSONObject callbackObj = new JSONObject();
                try {
                    callbackObj.put("appName", appName);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                CallbackRegistry.getCallback().sendShareCallback(callbackObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
