/*
 * Builds a share intent, either text or file streams, and offers it to each configured package in
 * turn. send targets the first package that has an activity for the intent, starts it, and reports
 * channel and content through CallbackRegistry. If no package resolves, a toast is shown and no
 * callback fires. The callback is made right after startActivity returns, with no wait for the
 * other app to finish.
 */
package com.privirix.qcsdk.abroad.misc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.privirix.qcsdk.billing.CallbackRegistry;
import com.privirix.qcsdk.util.ActivityUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shares to another app ("line", "tiktok") by sending the share intent to the first of its
 * packages that is installed; the game hears lineShareCallback / tiktokShareCallback once the
 * share is handed over.
 */
public class AppShareAdapter implements IShareAdapter {
    public final String channel;
    public final String[] packages;

    /**
     * The order of the packages is the order of preference, since send stops at the first one that
     * resolves.
     */
    public AppShareAdapter(String channel, String... packages) {
        this.channel = channel;
        this.packages = packages;
    }

    public void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        send(activity, intent, text);
    }

    @Override
    public void shareImage(Activity activity, List<String> args) {
        // The content reported to the callback is the list's toString, for example "[a.png,
        // b.png]".
        send(activity, streamIntent(activity, "image/*", args), args.toString());
    }

    @Override
    public void shareVideo(Activity activity, List<String> args) {
        send(activity, streamIntent(activity, "video/*", args), args.toString());
    }

    @Override
    public void init(Activity activity) {
    }

    @Override
    public String getShareChannelName() {
        return channel;
    }

    private Intent streamIntent(Activity activity, String type, List<String> paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            // Paths with a scheme are used as given; plain file paths are wrapped through the
            // FileProvider whose authority is the app's package name plus
            // ".privirix.fileprovider", which must be declared in the manifest for getUriForFile
            // to succeed.
            uris.add(path.contains("://") ? Uri.parse(path)
                    : FileProvider.getUriForFile(activity, activity.getPackageName() + ".privirix.fileprovider", new File(path)));
        }
        // One uri uses ACTION_SEND with a single EXTRA_STREAM, two or more use
        // ACTION_SEND_MULTIPLE with a list; an empty path list reaches uris.get(0) and throws
        // IndexOutOfBoundsException.
        Intent intent = new Intent(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND).setType(type);
        if (uris.size() > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        // Lets the receiving app read the content uris served by this app's FileProvider.
        return intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private void send(Activity activity, Intent intent, String content) {
        for (String packageName : packages) {
            // The same intent object is retargeted on each pass, so the package of the last
            // attempt stays set on it.
            intent.setPackage(packageName);
            if (!activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
                activity.startActivity(intent);
                JSONObject result = new JSONObject();
                try {
                    result.put("channel", channel);
                    result.put("content", content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Any channel other than "line" reports through tiktokShareCallback.
                if ("line".equals(channel)) {
                    CallbackRegistry.getCallback().lineShareCallback(result);
                } else {
                    CallbackRegistry.getCallback().tiktokShareCallback(result);
                }
                return;
            }
        }
        ActivityUtil.showToast("App not installed: " + channel);
    }
}
