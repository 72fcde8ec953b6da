// Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger. Nothing is sent: every
// logged event is kept, in order, in the static list LOGGED_EVENTS (a test may read or clear it).
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    // Purchases are logged as this event, with the currency code as a parameter.
    private static final String EVENT_NAME_PURCHASED = "fb_mobile_purchase";
    private static final String EVENT_PARAM_CURRENCY = "fb_currency";

    public static final class LoggedEvent {
        public final String name;
        public final Double valueToSum;
        public final Bundle parameters;

        LoggedEvent(String name, Double valueToSum, Bundle parameters) {
            this.name = name;
            this.valueToSum = valueToSum;
            this.parameters = parameters;
        }
    }

    public static final List<LoggedEvent> LOGGED_EVENTS = Collections.synchronizedList(new ArrayList<>());

    /**
     * The context is ignored here, and every logger shares the one static event list.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        log(eventName, null, parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        logPurchase(purchaseAmount, currency, null);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Bundle params = parameters == null ? new Bundle() : new Bundle(parameters);
        params.putString(EVENT_PARAM_CURRENCY, currency.getCurrencyCode());
        log(EVENT_NAME_PURCHASED, purchaseAmount.doubleValue(), params);
    }

    private void log(String eventName, Double valueToSum, Bundle parameters) {
        LOGGED_EVENTS.add(new LoggedEvent(eventName, valueToSum, new Bundle(parameters)));
    }
}
