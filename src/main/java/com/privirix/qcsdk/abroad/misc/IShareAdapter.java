/*
 * Sharing backend contract: init with an activity, share images or videos, name its channel.
 */
package com.privirix.qcsdk.abroad.misc;

import android.app.Activity;

import java.util.List;

public interface IShareAdapter {
    void shareImage(Activity activity, List<String> args);
    void shareVideo(Activity activity, List<String> args);
    void init(Activity activity);
    String getShareChannelName();
}
