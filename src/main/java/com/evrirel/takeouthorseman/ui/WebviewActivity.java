/*
 * Shows a single web page. initViews puts the "title" extra in the title bar and loads the "url"
 * extra into the WebView, and initActions makes the back button close the screen.
 */
package com.evrirel.takeouthorseman.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evrirel.takeouthorseman.R;

/**
 * Shows a web page: extras "title" and "url".
 */
public class WebviewActivity extends BaseActivity {

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_webview);
        ((TextView) findViewById(R.id.title_text)).setText(getIntent().getStringExtra("title"));
        WebView webView = findViewById(R.id.web_view);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void initActions() {
        findViewById(R.id.back_btn).setOnClickListener(v -> finish());
    }
}
