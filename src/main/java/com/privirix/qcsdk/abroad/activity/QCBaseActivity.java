/*
 * Serves as the base for the SDK's screens. It routes the base context through QCPlatform, hides
 * the keyboard on blank taps, and on every resume shows contentView and reapplies full-screen
 * mode. Subclasses must assign progressBar before dismissDialog runs, and may assign contentView.
 * onDestroy removes the screen from ActivityUtil, pairing the addActivity call made in a
 * subclass's onCreate.
 */
package com.privirix.qcsdk.abroad.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.privirix.qcsdk.abroad.QCPlatform;
import com.privirix.qcsdk.billing.CustomAlertDialog;
import com.privirix.qcsdk.util.ActivityUtil;

public abstract class QCBaseActivity extends Activity {
    public View progressBar = null;
    public View contentView = null;
    public CustomAlertDialog alertController = null;

    /**
     * Closes any open alert and drops the reference, so a second call leaves the dialog alone.
     * progressBar is hidden every time, so it must already be set.
     */
    public void dismissDialog() {
        if (alertController != null) {
            Log.i("Alert", "dismiss alert");
            AlertDialog dialog = alertController.dialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            alertController = null;
        }
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(QCPlatform.getInstance().attachBaseContext(newBase));
    }

    public void onClickBackButton(View view) {
        ActivityUtil.finish(this);
    }

    public void onClickBlank(View view) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The tapped view's window token selects which window's keyboard is hidden.
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }
        ActivityUtil.fullScreenMode(this);
    }
}
