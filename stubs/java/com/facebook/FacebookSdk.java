// Stand-in for the Facebook SDK's com.facebook.FacebookSdk: application id, context and the
// SDK's request-code range (64206 and up).
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class FacebookSdk {
    public static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

    private static final int DEFAULT_CALLBACK_REQUEST_CODE_OFFSET = 0xface;
    private static final int MAX_REQUEST_CODE_RANGE = 100;

    private static volatile String applicationId;
    private static volatile Context applicationContext;
    private static volatile boolean initialized;

    // The application id comes from the manifest's meta-data unless setApplicationId set it.
    public static synchronized void sdkInitialize(Context context) {
        if (initialized)
            return;
        applicationContext = context.getApplicationContext();
        if (applicationId == null) {
            try {
                ApplicationInfo ai = applicationContext.getPackageManager()
                        .getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
                if (ai.metaData != null) {
                    Object id = ai.metaData.get(APPLICATION_ID_PROPERTY);
                    if (id != null)
                        applicationId = String.valueOf(id);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // no meta-data: the id stays unset
            }
        }
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static void setApplicationId(String id) {
        applicationId = id;
    }

    public static int getCallbackRequestCodeOffset() {
        return DEFAULT_CALLBACK_REQUEST_CODE_OFFSET;
    }

    public static boolean isFacebookRequestCode(int requestCode) {
        int offset = getCallbackRequestCodeOffset();
        return requestCode >= offset && requestCode < offset + MAX_REQUEST_CODE_RANGE;
    }
}
