/*
 * WebView subclass whose setting call enables JavaScript and DOM storage and stores the engine's
 * current User Agent under "ua" in the "data" preferences. It saves whatever string is current, so
 * it must run before any later User Agent change for the default one to be kept.
 */
package com.xj.jweb;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class MWebView extends WebView {
    public MWebView(Context context) {
        super(context);
    }

    public MWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 打开页面和 jsBridge 需要的设置，并保存 WebView 自身的 User Agent
     */
    public void setting(Activity activity) {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        activity.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                .putString("ua", settings.getUserAgentString()).apply();
    }
}
