// Stand-in for the Facebook SDK's com.facebook.AccessTokenTracker: told of each change of the
// current AccessToken while tracking (tracking starts on construction).
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> trackers = new ArrayList<>();

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    /**
     * Trackers here are called synchronously on the thread that set the token, and no initialised
     * FacebookSdk is required. The SDK's tracker is told of changes through a local broadcast
     * instead.
     */
    public AccessTokenTracker() {
        startTracking();
    }

    public void startTracking() {
        synchronized (trackers) {
            if (!trackers.contains(this))
                trackers.add(this);
        }
    }

    public void stopTracking() {
        synchronized (trackers) {
            trackers.remove(this);
        }
    }

    static void notifyChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        List<AccessTokenTracker> copy;
        synchronized (trackers) {
            copy = new ArrayList<>(trackers);
        }
        for (AccessTokenTracker tracker : copy)
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
    }
}
