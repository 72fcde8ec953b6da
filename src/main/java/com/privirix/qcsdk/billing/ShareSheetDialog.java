/*
 * Builds a share sheet inside an Android Dialog from the share_pop_dialo layout. The constructor
 * inflates the layout, finds the title, the two share items and the cancel view, and wires all
 * three to one click listener. A click on a share item is passed, with the dialog, to the
 * ShareListener, which decides what happens and whether the sheet closes. Cancel only cancels the
 * dialog. Nothing here shows the dialog; callers do that through the public dialog field.
 */
package com.privirix.qcsdk.billing;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privirix.qcsdk.abroad.R;

/**
 * 分享界面的弹出窗口（Facebook / Twitter）。
 */

public class ShareSheetDialog {
    /**
     * Told of clicks on the Facebook and Twitter items.
     */
    public ShareListener listener;
    public Dialog dialog;
    public LinearLayout popList;
    public View rootView;
    public TextView cancelView;
    public TextView titleView;
    public LinearLayout facebookView;
    public LinearLayout twitterView;
    public LinearLayout upLayout;
    public int animationDuration = 500;

    public ShareSheetDialog(Context context, String title, ShareListener listener) {

        this.listener = listener;
        dialog = new Dialog(context, R.style.share_dialog);

        rootView = LayoutInflater.from(context).inflate(R.layout.share_pop_dialo, null);
        popList = rootView.findViewById(R.id.popListView);
        upLayout = rootView.findViewById(R.id.upLayout);

        titleView = rootView.findViewById(R.id.share_title_view);
        facebookView = rootView.findViewById(R.id.share_facebook_view);
        twitterView = rootView.findViewById(R.id.share_twitter_view);
        cancelView = rootView.findViewById(R.id.btn_cancel);

        // A null or empty title leaves the text the layout defines.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        // All three views share one listener, which dispatches by view id.
        facebookView.setOnClickListener(clickListener);
        twitterView.setOnClickListener(clickListener);
        cancelView.setOnClickListener(clickListener);

        dialog.setContentView(rootView);
        // Touching outside the sheet or pressing back cancels it, the same as the cancel button.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        Window dialogWindow = dialog.getWindow();
        // getWindow can return null, and then the sheet keeps the style's default position and
        // width.
        if (null != dialogWindow) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // The dialog is anchored to the bottom and spans the full screen width.
            lp.gravity = Gravity.BOTTOM;
            lp.width = getScreenWidth(context);
        }
    }

    /**
     * Field initializers run before the constructor body, so this is already set when the
     * constructor assigns it to the views.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // With no listener, share clicks do nothing and the sheet stays open.
            if (id == R.id.share_facebook_view || id == R.id.share_twitter_view) {
                if (listener != null) {
                    listener.onItemClick(dialog, v);
                }
            } else if (id == R.id.btn_cancel) {
                if (null != dialog) {
                    dialog.cancel();
                }
            }
        }
    };

    /**
     * Width in pixels, taken from the current display metrics.
     */
    public final int getScreenWidth(Context context) {
        DisplayMetrics dm;
        dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public interface ShareListener {
        void onItemClick(Dialog dialog, View view);
    }
}
