// Stand-in for a customer-service chat SDK (the chat is an outside service): it keeps the user
// info, language and push token it is told and counts unread messages that a test or run
// delivers with receiveMessage().
package com.privirix.qcsdk.abroad.misc;

import android.app.Activity;
import android.content.Context;

import com.privirix.qcsdk.abroad.QCSDKCallback;

import org.json.JSONObject;

public abstract class StandInChatAdapter implements IServiceChatAdapter {
    public JSONObject userInfo;
    public String language;
    public String pushToken;
    public int conversationsShown;
    private int unread;
    private QCSDKCallback callback;

    public void init(Context context, JSONObject args) { }
    public void setSDKCallback(QCSDKCallback callback) { this.callback = callback; }
    public void setUserInfo(JSONObject args) { userInfo = args; }
    public void updateLanguage(String lang) { language = lang; }
    public void setPushTokenAndPlatform(String token, String platform) { pushToken = token; }
    public int getServiceMsgUnreadCount() { return unread; }
    public void clearCache() { setUnread(0); }
    public void logout() { userInfo = null; }

    /** The conversation is read: its unread count drops to 0. */
    public void showConversation(Activity activity, JSONObject args) {
        conversationsShown++;
        setUnread(0);
    }

    /** A message from the service arrives. */
    public void receiveMessage() { setUnread(unread + 1); }

    private void setUnread(int count) {
        if (count != unread) {
            unread = count;
            if (callback != null) {
                callback.onServiceMsgUnreadCountChanged(count);
            }
        }
    }
}
