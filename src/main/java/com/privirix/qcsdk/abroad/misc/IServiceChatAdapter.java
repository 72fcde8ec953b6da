/*
 * Contract for a customer-service chat backend: init with context and JSON arguments, user info,
 * opening a conversation, unread count, push token, language, logout, cache clearing and a channel
 * name.
 */
package com.privirix.qcsdk.abroad.misc;

import android.app.Activity;
import android.content.Context;

import com.privirix.qcsdk.abroad.QCSDKCallback;

import org.json.JSONObject;

public interface IServiceChatAdapter {
    void setUserInfo(JSONObject args);
    void showConversation(Activity activity, JSONObject args);
    void clearCache();
    int getServiceMsgUnreadCount();
    void setSDKCallback(QCSDKCallback callback);
    void init(Context context, JSONObject args);
    void logout();
    void updateLanguage(String lang);
    void setPushTokenAndPlatform(String token, String platform);
    String getServiceChannelName();
}
