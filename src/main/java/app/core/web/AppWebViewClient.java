/*
 * Copies the WebView's cookies for each finished page into the private "data" preferences, so a
 * later launch can put the session back.
 */
package app.core.web;

import android.app.Activity;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AppWebViewClient extends WebViewClient {
    private final Activity activity;

    public AppWebViewClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * 页面加载完成后保存该页面的 Cookie，下次启动时由 loadUrlWithSettings 设置
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Each finished load overwrites the key, so only the cookies of the most recently finished
        // URL are kept.
        activity.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                .putString("Cookie", CookieManager.getInstance().getCookie(url)).apply();
    }
}
