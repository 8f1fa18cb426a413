/*
 * Hosts one WebView that loads the url extra from the launching intent, with JavaScript and DOM
 * storage turned on. Back presses walk the page history first, and the activity closes only once
 * no history is left. The WebView is destroyed together with the activity.
 */
package com.privono.eep;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 内嵌网页：打开 extra url；返回键先在网页历史中后退，没有历史时关闭。
 */
public class AgentWebviewActivity extends Activity {
    private static String LogTag = "FS=====AgentWebviewActivity=====";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent_webview);
        webView = (WebView) findViewById(R.id.agent_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // 页面内的链接在本页打开
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        Log.d(LogTag, "url:" + url);
        // With no url extra, the page stays blank instead of loading null.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
