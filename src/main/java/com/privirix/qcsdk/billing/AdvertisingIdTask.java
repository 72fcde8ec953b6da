/*
 * Looks up the device's Google advertising ID on whatever thread runs it and stores the result in
 * DeviceState.gaid. The ID is kept only when ad tracking is not limited. A limited user, missing
 * Play Services, an I/O failure or a repairable Play Services error all leave the stored value
 * null.
 */
package com.privirix.qcsdk.billing;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public final class AdvertisingIdTask implements Runnable {
    public final Context context;
    public AdvertisingIdTask(Context ctx) {
        this.context = ctx;
    }

    @Override
    public void run() {
        AdvertisingIdClient.Info adInfo = null;
        String advertisingId = null;
        try {
            // getAdvertisingIdInfo blocks, so run must not execute on the main thread.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // check if user has opted out of tracking
            if (adInfo.isLimitAdTrackingEnabled()) {
                Log.i("DeviceInfo", "AdvertisingId is limited");
            } else {
                advertisingId = adInfo.getId();
            }

        } catch (GooglePlayServicesNotAvailableException ignored) {
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            Log.e("DeviceInfo", "Failed to connect to Google Service(" + e.getConnectionStatusCode() + ")");
        }

        // This runs on every path, so a limited or failed lookup overwrites any earlier ID with
        // null.
        DeviceState.gaid = advertisingId;
    }
}
