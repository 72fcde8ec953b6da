/*
 * Fans each customer-service call out to the chat adapters held by one process-wide instance. init
 * creates the two adapters on its first call, then initialises each one and gives it the SDK
 * callback, so init must come before the other calls, which only loop over the list.
 * openServiceChat picks a single adapter by channel name; every other call goes to all adapters in
 * list order.
 */
package com.privirix.qcsdk.abroad.delegate;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.privirix.qcsdk.abroad.QCSDKCallback;
import com.privirix.qcsdk.abroad.misc.AIHelpChatAdapter;
import com.privirix.qcsdk.abroad.misc.IServiceChatAdapter;
import com.privirix.qcsdk.abroad.misc.QiyuChatAdapter;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the customer-service chat adapters ("qiyu", "aihelp") and passes each call on to them.
 */
public final class ServiceChatDelegate {
    private static final ServiceChatDelegate instance = new ServiceChatDelegate();
    public final List<IServiceChatAdapter> adapters = new ArrayList<>();

    public static ServiceChatDelegate getInstance() {
        return instance;
    }

    public void init(Context context, JSONObject args, QCSDKCallback callback) {
        // Adapters are created only once; a later init re-initialises the same objects with the
        // new arguments and callback instead of adding duplicates.
        if (adapters.isEmpty()) {
            adapters.add(new QiyuChatAdapter());
            adapters.add(new AIHelpChatAdapter());
        }
        for (IServiceChatAdapter adapter : adapters) {
            adapter.init(context, args);
            adapter.setSDKCallback(callback);
        }
    }

    public void openServiceChat(Activity activity, String channel, JSONObject args) {
        for (IServiceChatAdapter adapter : adapters) {
            // The first name match wins; an unknown or null channel matches nothing, so only an
            // error is logged and no chat opens.
            if (adapter.getServiceChannelName().equals(channel)) {
                adapter.showConversation(activity, args);
                return;
            }
        }
        Log.e("ServiceChat", "no service chat channel " + channel);
    }

    public int getServiceMsgUnreadCount() {
        int count = 0;
        for (IServiceChatAdapter adapter : adapters) {
            // The total over all adapters; before init the list is empty, so the result is 0.
            count += adapter.getServiceMsgUnreadCount();
        }
        return count;
    }

    public void setUserInfo(JSONObject info) {
        for (IServiceChatAdapter adapter : adapters) {
            adapter.setUserInfo(info);
        }
    }

    public void updateLanguage(String language) {
        for (IServiceChatAdapter adapter : adapters) {
            adapter.updateLanguage(language);
        }
    }

    public void setPushTokenAndPlatform(String token, String platform) {
        for (IServiceChatAdapter adapter : adapters) {
            adapter.setPushTokenAndPlatform(token, platform);
        }
    }

    public void logout() {
        for (IServiceChatAdapter adapter : adapters) {
            adapter.logout();
            adapter.clearCache();
        }
    }
}
