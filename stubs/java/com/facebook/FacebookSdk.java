// Stand-in for the Facebook SDK's com.facebook.FacebookSdk: initialisation and the SDK's
// request-code range (64206 and up).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static final int DEFAULT_CALLBACK_REQUEST_CODE_OFFSET = 0xface;
    private static final int MAX_REQUEST_CODE_RANGE = 100;

    // The stand-in has nothing to set up.
    public static void sdkInitialize(Context context) {
    }

    /**
     * Always the fixed default here; the real SDK lets sdkInitialize set another offset.
     */
    public static int getCallbackRequestCodeOffset() {
        return DEFAULT_CALLBACK_REQUEST_CODE_OFFSET;
    }

    public static boolean isFacebookRequestCode(int requestCode) {
        int offset = getCallbackRequestCodeOffset();
        return requestCode >= offset && requestCode < offset + MAX_REQUEST_CODE_RANGE;
    }
}
