/*
 * Shows a JavaScript-enabled WebView as the whole screen. On every resume it loads any URL that
 * another screen left in the static LOAD_URL.
 */
package com.callerix.kuaijia.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * 主页：承载应用的网页。
 */
public class MainActivity extends Activity {

    /**
     * 视频通话结果（javascript:sdksure(...)），回到本页时交给网页。
     */
    public static String LOAD_URL;

    WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (LOAD_URL != null) {
            webView.loadUrl(LOAD_URL);
            // Cleared after loading so the same script runs only once, not again on each later
            // resume.
            LOAD_URL = null;
        }
    }
}
