/*
 * A second WebView screen, started through launch with an address and a full-screen flag carried
 * as intent extras. onCreate applies the optional theme, inflates activity_main, attaches the
 * clients, and loads the address with the same stored user agent, cookie and bridge setup as
 * MainActivity. It has no splash, progress bar or exit confirmation.
 */
package com.xj.jweb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;

import com.wwg998x89.h5app.R;

import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import app.core.web.BaseChromeClient;
import app.core.web.AppWebViewClient;
import app.core.web.JsBridge;
import app.core.web.util.LogUtil;

public class OtherWebViewActivity extends Activity {
    public MWebView webView;
    public AppWebViewClient webViewClient;
    public ProgressChromeClient chromeClient;
    public String url;

    /**
     * Both extras are read back in onCreate under the same keys, so the key strings must match
     * there.
     */
    public static void launch(Context context, String url, boolean useFullscreenTheme) {
        Intent intent = new Intent(context, OtherWebViewActivity.class);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_fullscreen", useFullscreenTheme);
        context.startActivity(intent);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 设置全屏主题
        if (getIntent().getBooleanExtra("extra_fullscreen", false)) {
            // The theme is set before setContentView, because it only affects views inflated after
            // this call.
            setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        }

        // activity_main must hold a view with id webview that is an MWebView, or the findViewById
        // assignment fails with a class cast.
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // 初始化 WebChromeClient 和 WebViewClient
        webViewClient = new AppWebViewClient(this);
        webView.setWebViewClient(webViewClient);
        chromeClient = new ProgressChromeClient(this);
        webView.setWebChromeClient(chromeClient);

        // 获取 User Agent
        webView.getSettings().getUserAgentString();

        // No default is given, so a missing extra leaves url null and it is passed on to loadUrl
        // as is.
        url = getIntent().getStringExtra("extra_url");
        loadUrlWithSettings();
    }

    /**
     * Same steps and order as MainActivity.loadUrlWithSettings: settings, stored user agent,
     * cookie for the url's host, bridge, then load. Changes to one copy are not reflected in the
     * other.
     */
    public final void loadUrlWithSettings() {
        webView.setting(this);

        SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);

        // 获取User-Agent
        String userAgentString = sp.getString("ua", "");
        if (!TextUtils.isEmpty(userAgentString)) {
            String packageName =  getPackageName();
            String language = getResources().getConfiguration().locale.getLanguage();
            String timeZone = TimeZone.getDefault().getDisplayName(false, 0);
            String country = Locale.getDefault().getCountry();

            HashMap<String, Object> uaValues = new HashMap<>();
            uaValues.put("timeZone", timeZone);
            uaValues.put("language", language);
            uaValues.put("country", country);
            uaValues.put("packageName", packageName);
            uaValues.put("facebookWebapp", getPackageName());

            // Uses the same "ua" and "Cookie" entries in the "data" preferences file, so both
            // screens send the same rewritten user agent.
            webView.getSettings().setUserAgentString(userAgentString.replace("Linux", "Linux;" + uaValues + ";"));
            LogUtil.debug("UserAgentString1: " + userAgentString.replace("Linux", "Linux;" + uaValues + ";"));
        }

        // 获取Cookie
        String cookie = sp.getString("Cookie", "");
        if (!TextUtils.isEmpty(cookie)) {
            String host = "";
            try {
                // A null or malformed url leaves host empty, and setCookie is still called with
                // that empty host.
                host = new URL(url).getHost();
            } catch (Exception e) {
                e.printStackTrace();
            }
            CookieManager.getInstance().setCookie(host, cookie);
        }

        // Added before loadUrl so the first page already has window.jsBridge.
        webView.addJavascriptInterface(new JsBridge(this), "jsBridge");
        webView.loadUrl(url);
    }
    
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        chromeClient.handleActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * 处理返回键
     */
    @Override
    public final void onBackPressed() {
        // With no history left, back closes this screen at once. There is no second-press rule
        // here.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        webView.destroy();
    }
    
    @Override
    public final void onStop() {
        super.onStop();
    }
    
    public class ProgressChromeClient extends BaseChromeClient {
        /**
         * Adds nothing to BaseChromeClient. It exists so onActivityResult can hand results to
         * handleActivityResult through this type.
         */
        public ProgressChromeClient(Activity activity) {
            super(activity);
        }
    }


}
