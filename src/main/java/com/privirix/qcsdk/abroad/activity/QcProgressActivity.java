/*
 * Shows a progress dialog layout as a screen of its own. Its close button and dismissDialog both
 * finish the whole screen through ActivityUtil.
 */
package com.privirix.qcsdk.abroad.activity;

import android.os.Bundle;
import android.view.View;

import com.privirix.qcsdk.abroad.R;
import com.privirix.qcsdk.util.ActivityUtil;

public class QcProgressActivity extends QCBaseActivity {
    /**
     * Callback for close button in progress dialog
     */
    public void onClickCloseBtn(View view) {
        ActivityUtil.finish(this);
    }

    /*------------------- override methods ------------------*/

    /**
     * Callback for close dialog
     */
    @Override
    public void dismissDialog() {
        // Overriding dismissDialog means a close request ends this screen instead of only hiding
        // progressBar.
        ActivityUtil.finish(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_progress_dialog);
        ActivityUtil.addActivity(this);

        progressBar = findViewById(R.id.progress_bar);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }


}
