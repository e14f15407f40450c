package com.nortavan.paifanandroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Loads the page named by the intent extra "url" in a WebView.
 */
public class BasicWebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic_web_view);
        findViewById(R.id.activity_basic_web_view_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {BasicWebViewActivity.this.finish();}
        });
        WebView webView = (WebView) findViewById(R.id.activity_basic_web_view_content);
        // Links followed from the page stay in this view instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
