package com.garvatia.csa;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

/**
 * Shows the page whose URL is given as the intent's data, such as the rating survey.
 */
public class WebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        // The data string is the whole URL, and the survey's parameters travel in its query.
        webView.loadUrl(getIntent().getDataString());
    }
}
