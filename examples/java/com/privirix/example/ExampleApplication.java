/*
 * Ties the SDK to the application's lifecycle. attachBaseContext lets the SDK wrap the base
 * context for its language, and onCreate hands the application to the SDK.
 */
package com.privirix.example;

import android.app.Application;
import android.content.Context;

import com.privirix.qcsdk.abroad.QCPlatform;

/** The example game's Application: the SDK is set up here, and its language applied. */
public class ExampleApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(QCPlatform.getInstance().attachBaseContext(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        QCPlatform.getInstance().onAppCreate(this);
    }
}
