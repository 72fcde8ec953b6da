/*
 * Builds its layout in code, a WebView filling a FrameLayout with a hidden, centred ProgressBar
 * over it, then loads the url extra. The activity registers itself with ActivityUtil on create and
 * leaves through ActivityUtil.finish, with Back first walking the page history.
 */
package com.privirix.qcsdk.abroad.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.privirix.qcsdk.util.ActivityUtil;

/**
 * Shows a web page inside the SDK: the "url" extra, titled with the "title" extra.
 */
public class WebViewActivity extends QCBaseActivity {
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtil.addActivity(this);
        setTitle(getIntent().getStringExtra("title"));
        FrameLayout layout = new FrameLayout(this);
        webView = new WebView(this);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        layout.addView(webView);
        progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.GONE);
        layout.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(layout);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            ActivityUtil.finish(this);
        }
    }
}
