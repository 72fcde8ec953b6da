/*
 * Builds and shows a full-screen modal message dialog from an inflated layout, with an icon or a
 * title, a message and up to two buttons. A caller gets an instance from a create method, chains
 * setConfirmButton or setCancelButton, then calls show(). When the activity is a QCBaseActivity,
 * create also stores the instance as its alert controller. Every dismissal puts the activity back
 * into full-screen mode.
 */
package com.privirix.qcsdk.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.abroad.activity.QCBaseActivity;
import com.privirix.qcsdk.util.ActivityUtil;

/**
 * Wraps an AlertDialog built from qc_alert_dialog. confirmOnly means no cancel button was set,
 * and show() then adds a default confirm button and hides the cancel one.
 */
public class CustomAlertDialog {
    /**
     * The inflated layout; the button setters look up their views in it, and show() installs it as
     * the window content.
     */
    public View contentView;
    public Button confirmButton;
    public Button cancelButton;
    public AlertDialog dialog;
    /**
     * Cleared only by a setCancelButton call that found its button.
     */
    public boolean confirmOnly = true;
    private static final String TAG = "Alert";


    /**
     * Shows a title instead of an icon, with the message centred.
     */
    public static CustomAlertDialog createSimple(Activity activity, String title, String msg) {
        return create(activity, title, msg, false, false, true);
    }

    /**
     * Shows an icon instead of a title: the ok image when isOk is true, the warning image
     * otherwise.
     */
    public static CustomAlertDialog createWithIcon(Activity activity, String msg, boolean isOk) {
        return create(activity, "", msg, isOk, true, true);
    }

    public static CustomAlertDialog create(Activity activity, String title, String msg,
                                           boolean isOk, boolean useIcon, boolean textCenter) {

        // Returns null when there is no activity or inflation yields nothing, so callers must
        // check the result before chaining.
        if (null == activity)
            return null;

        View contentView = activity.getLayoutInflater().inflate(R.layout.qc_alert_dialog, null);

        if (null == contentView)
            return null;

        ImageView imageView = contentView.findViewById(R.id.alert_image);
        TextView titleView = contentView.findViewById(R.id.alert_title);

        // Icon mode always hides the title; text mode shows the title view only for a non-empty
        // title.
        if (useIcon) {
            if (isOk) {
                imageView.setImageResource(R.drawable.qc_img_toast_ok);
            } else {
                imageView.setImageResource(R.drawable.qc_img_toast_waring);
            }
            imageView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }
            titleView.setText(TextUtils.isEmpty(title) ? "" : title);
        }

        TextView textViewContent = contentView.findViewById(R.id.content_text);
        textViewContent.setGravity(textCenter ? Gravity.CENTER : Gravity.LEFT);
        textViewContent.setText(TextUtils.isEmpty(msg) ? "" : msg);

        Log.i(TAG, TextUtils.isEmpty(msg) ? "" : msg);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // Not cancelable, so the back key and outside taps do not close the dialog; only a button
        // does.
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, including the one that cancel() triggers, to put the
                // activity back into full-screen mode.
                ActivityUtil.fullScreenMode(activity);
            }
        });

        CustomAlertDialog customAlertDialog = new CustomAlertDialog();
        customAlertDialog.dialog = dialog;
        customAlertDialog.contentView = contentView;

        if (activity instanceof QCBaseActivity) {
            QCBaseActivity baseActivity = (QCBaseActivity) activity;
            // Locks on the activity while replacing its alertController, so only the most recently
            // created dialog is kept there.
            synchronized (baseActivity)
            {
                Log.i("BaseActivity", "addAlertDialog " + customAlertDialog.toString());
                baseActivity.alertController = customAlertDialog;
            }
        }

        return customAlertDialog;
    }

    public CustomAlertDialog setConfirmButton(String title, final Runnable confirmClickListener) {
        // If the layout has no such button, the call changes nothing and returns the same instance
        // for chaining.
        confirmButton = contentView.findViewById(R.id.btn_confirm);
        if (confirmButton == null) {
            return this;
        }
        // A null or empty title falls back to the localized confirm label.
        confirmButton.setText(TextUtils.isEmpty(title) ? ActivityUtil.getLocalizedString(R.string.qc_btn_confirm) : title);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before running the listener, so the listener runs with the dialog
                // already closed; a null listener just closes it.
                dialog.dismiss();

                if ( confirmClickListener != null ) {
                    confirmClickListener.run();
                }
            }
        });

        return this;
    }

    public CustomAlertDialog setCancelButton(String title, final Runnable cancelClickListener) {

        cancelButton = contentView.findViewById(R.id.btn_disagree);
        if (cancelButton == null) {
            return this;
        }

        cancelButton.setText(TextUtils.isEmpty(title) ? ActivityUtil.getLocalizedString(R.string.qc_btn_cancel) : title);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() also dismisses, so the dismiss listener still restores full-screen
                // mode.
                dialog.cancel();

                if (cancelClickListener != null) {
                    cancelClickListener.run();
                }
            }
        });
        // Reached only when the button exists, so a layout without it keeps the confirm-only
        // styling.
        confirmOnly = false;
        return this;
    }

    public void show() {

        // 在没有设置取消按钮的情况下设置提示
        if (confirmOnly) {
            if (confirmButton == null) {
                // With no confirm button set, adds one labelled with the localized close text and
                // no listener, so tapping it only closes the dialog.
                setConfirmButton(ActivityUtil.getLocalizedString(R.string.qc_btn_close), null);
            }
            if (confirmButton != null) {
                confirmButton.setBackgroundResource(R.drawable.qc_drawable_dialog_green_btn);
            }
            // Looks the cancel view up here because setCancelButton never assigned it in
            // confirm-only mode.
            cancelButton = contentView.findViewById(R.id.btn_disagree);
            if (cancelButton != null) {
                cancelButton.setVisibility(View.GONE);
            }
        }
        dialog.show();
        // Called after show() so that this layout replaces the content AlertDialog installs when
        // the dialog is first created.
        dialog.setContentView(contentView);
    }
}
