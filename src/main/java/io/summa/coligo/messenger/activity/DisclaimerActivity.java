/*
 * Shows the disclaimer and information page in a WebView and enables DOM storage for that page.
 */
package io.summa.coligo.messenger.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebSettings;
import android.webkit.WebView;

import io.summa.coligo.messenger.R;

/**
 * Site for information and disclaimer
 *
 */
public class DisclaimerActivity extends AppCompatActivity {

    WebView mWebView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_disclaimer);

        mWebView = (WebView) findViewById(R.id.wvDisclaimer);
        mWebView.loadUrl("https://vendor.example/disclaimer/");

        WebSettings webSettings = mWebView.getSettings();
        // DOM storage is enabled after loadUrl is called, on the same WebView settings.
        webSettings.setDomStorageEnabled(true);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
