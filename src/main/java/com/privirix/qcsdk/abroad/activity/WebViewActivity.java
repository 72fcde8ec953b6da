package com.privirix.qcsdk.abroad.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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
        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        progressBar = webView;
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
