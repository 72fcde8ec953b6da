// Stand-in adapter for the "qiyu" customer-service chat SDK.
package com.privirix.qcsdk.abroad.misc;

public class QiyuChatAdapter extends StandInChatAdapter {
    public String getServiceChannelName() { return "qiyu"; }
}
