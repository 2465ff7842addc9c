package com.jalvizo.trydate;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the optional "url" extra (privacy, terms, safety); the About row of Settings
 * passes none and gets the about page of the same site.
 */
public class Webview extends AppCompatActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        ((AppDelegate) getApplication()).restartAppInitialize(this);
        String url = getIntent().getStringExtra("url");
        if (url == null) url = "https://www.example-app.example/about.html";

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("TryDate");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        webView = (WebView) findViewById(R.id.webView);
        // links open inside this screen rather than in a browser
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((AppDelegate) getApplication()).activityStartEnd(true, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((AppDelegate) getApplication()).activityStartEnd(false, null);
    }
}
