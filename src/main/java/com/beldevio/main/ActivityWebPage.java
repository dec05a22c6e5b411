package com.beldevio.main;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the page "weburl" in a WebView under the title "webtitle".
 */
public class ActivityWebPage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_page);

        setTitle(getIntent().getStringExtra("webtitle"));
        WebView webView = findViewById(R.id.web_page);
        // Links open inside this WebView rather than in a browser
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("weburl"));
    }
}
