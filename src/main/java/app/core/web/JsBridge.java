/*
 * Exposes to page JavaScript one call that opens a URL in a second WebView screen, fullscreen or
 * not, launched from the given activity.
 */
package app.core.web;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.xj.jweb.OtherWebViewActivity;

/**
 * 页面通过 window.jsBridge 调用的方法
 */
public class JsBridge {
    private final Activity activity;

    public JsBridge(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void openWebView(String url, boolean fullscreen) {
        OtherWebViewActivity.launch(activity, url, fullscreen);
    }
}
