// Stand-in adapter for the "aihelp" customer-service chat SDK.
package com.privirix.qcsdk.abroad.misc;

public class AIHelpChatAdapter extends StandInChatAdapter {
    public String getServiceChannelName() { return "aihelp"; }
}
