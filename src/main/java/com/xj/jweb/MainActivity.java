/*
 * Hosts a full-screen WebView that loads a start address read from the first line of the asset
 * link.txt. onCreate builds the view tree by hand and stacks a splash image, a progress bar and
 * the push registration id over the WebView. ProgressChromeClient hides the splash and progress
 * bar when loading reaches 100. loadUrlWithSettings applies a stored user agent and cookie,
 * exposes JsBridge and loads the page. Intents from onCreate and onNewIntent both go through
 * handleIntent, and the back key walks WebView history before needing a second press to exit.
 */
package com.xj.jweb;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.engagelab.privates.core.api.MTCorePrivatesApi;
import com.wwg998x89.h5app.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import app.core.web.BaseChromeClient;
import app.core.web.AppWebViewClient;
import app.core.web.JsBridge;
import app.core.web.util.LogUtil;

public class MainActivity extends Activity {
    public MWebView webView;
    public ImageView splashView;
    public AppWebViewClient webViewClient;
    public ProgressChromeClient chromeClient;
    public ProgressBar progressBar;
    public RelativeLayout rootLayout;
    public String url;
    /**
     * Script run in the page each time progress reaches 100; nothing runs while it is null or
     * empty.
     */
    public String pageScript;
    /**
     * Set by the first back press when there is no history left, and cleared by the handler 3000
     * ms later; a second press while it is set finishes the activity.
     */
    public boolean exitPending;
    public Handler handler;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Bound to the main looper, so the delayed reset of exitPending runs on the UI thread,
        // where onBackPressed also runs.
        handler = new Handler(Looper.getMainLooper());
        
        // 初始化 WebView
        webView = new MWebView(this);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);  // 开启硬件加速
        LinearLayout linearLayout = new LinearLayout(this);
        ViewGroup.LayoutParams linearParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        webView.setLayoutParams(linearParams);
        
        // 初始化进度条
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Full width minus 30 px margins on each side, 10 px tall, centred in the root, so it
        // shows as a thin bar in the middle of the splash.
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 
            10
        );
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        progressParams.setMargins(30, 0, 30, 0);
        progressBar.setLayoutParams(progressParams);
        progressBar.setMax(100);
        progressBar.setVisibility(View.VISIBLE);
        
        linearLayout.setLayoutParams(linearParams);
        
        // 初始化根布局
        rootLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        rootLayout.setLayoutParams(rootParams);
        // The WebView fills linearLayout, and linearLayout fills rootLayout. The layers above it
        // are added later.
        linearLayout.addView(webView, rootParams);
        RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        centerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        rootLayout.addView(linearLayout, centerParams);
        splashView = new ImageView(this);
        splashView.setScaleType(ImageView.ScaleType.FIT_XY);
        Bitmap bitmap = null;
        try {
            // If the asset cannot be opened, bitmap stays null and the splash view still covers
            // the WebView, empty, until loading finishes.
            InputStream inputStream = getResources().getAssets().open("splash123456.jpg");
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            LogUtil.error(e);
        }
        RelativeLayout.LayoutParams registrationIdParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView registrationIdView = new TextView(this);
        registrationIdView.setBackgroundColor(Color.BLACK);
        registrationIdView.setPadding(10, 10, 10, 10);
        // The text is read once here. The click handler reads the id again, so the copied value
        // can differ from the one shown.
        registrationIdView.setText(MTCorePrivatesApi.getRegistrationId(this));
        registrationIdView.setLayoutParams(registrationIdParams);
        registrationIdView.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) return;
            clipboard.setText(MTCorePrivatesApi.getRegistrationId(this));
            Toast.makeText(this, "内容已复制", Toast.LENGTH_SHORT).show();
        });
        splashView.setImageBitmap(bitmap);
        // Children of a RelativeLayout draw in the order they are added, so the order is WebView,
        // splash, progress bar, then the id label on top.
        rootLayout.addView(splashView, centerParams);

        // 将进度条和文本视图加入根布局
        rootLayout.addView(progressBar, progressParams);
        rootLayout.addView(registrationIdView, registrationIdParams);

        // 设置视图为内容视图
        setContentView(rootLayout);

        checkNotificationPermission();

        // 初始化 WebViewClient 和 WebChromeClient
        webViewClient = new AppWebViewClient(this);
        webView.setWebViewClient(webViewClient);
        chromeClient = new ProgressChromeClient(this);
        webView.setWebChromeClient(chromeClient);

        // 获取 User Agent
         webView.getSettings().getUserAgentString();
        loadLinkFromAssets();
        // Without an address nothing is loaded and the method returns early, so handleIntent is
        // skipped for the launching intent as well.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, "请注入落地页...", Toast.LENGTH_SHORT).show();
            return;
        }
        loadUrlWithSettings();

        // Handles the intent that started the activity. Later intents arrive through onNewIntent.
        handleIntent(getIntent());
    }
    /**
     * 从 assets 加载URL
     */
    public final void loadLinkFromAssets() {
        // Only the first line is used. A missing file only logs the error, and an empty file makes
        // readLine return null, so url stays null and onCreate stops at the empty check.
        try (InputStream inputStream = getResources().getAssets().open("link.txt")) {
            this.url = new BufferedReader(new InputStreamReader(inputStream)).readLine();

        } catch (Exception e) {
            LogUtil.error(e);
        }

    }
    /**
     * Reads whether notifications are enabled on API 26 and above and only logs the result. It
     * requests nothing and changes nothing.
     */
    public final void checkNotificationPermission() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // 判断通知权限是否被禁用
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean enable = notificationManager.areNotificationsEnabled();
                if (!enable) {
                    // 通知权限被禁用
                    LogUtil.debug("通知权限被禁用");
                } else {
                    // 通知权限被启用
                    LogUtil.debug("通知权限被启用");
                }
            }
        }
    }
    
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed on unchanged to the chrome client after the default handling.
        chromeClient.handleActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * 处理返回键
     */
    @Override
    public final void onBackPressed() {
        // History goes first, so back moves through earlier pages. Only when there is none does
        // the double-press exit rule apply.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            if (exitPending) {
                super.onBackPressed();
            } else {
                exitPending = true;
                Toast.makeText(this, R.string.back_again_exit, Toast.LENGTH_SHORT).show();
                // After 3 s the flag clears, so a press at 3.5 s shows the toast again instead of
                // exiting.
                handler.postDelayed(() -> exitPending = false, 3000);
            }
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
        // Runs after super.onDestroy, so the WebView is released only as the activity itself goes
        // away.
        webView.destroy();
    }
    
    @Override
    public final void onStop() {
        super.onStop();
    }
    
    /**
     * 自定义 WebChromeClient 处理进度
     */
    public class ProgressChromeClient extends BaseChromeClient {
        public ProgressChromeClient(Activity activity) {
            super(activity);
        }
        
        /**
         * Called repeatedly as a page loads. The bar tracks every value, but the work below runs
         * only at 100.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            LogUtil.debug("progress: " + newProgress);
            progressBar.setProgress(newProgress);
            
            // Fires for every page that reaches 100, including later navigations, so pageScript is
            // run again on each one. The hide steps do nothing once the views are gone.
            if (newProgress == 100) {
                // Hiding views and calling evaluateJavascript must happen on the UI thread.
                activity.runOnUiThread(() -> {
                    if (!TextUtils.isEmpty(pageScript)) {
                        view.evaluateJavascript(pageScript, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                LogUtil.debug("evaluateJavascript: " + value);
                            }
                        });
                    }

                    
                    // isShown is false once a view is GONE, so later pages leave the visibility
                    // alone.
                    if (progressBar.isShown()) {
                        progressBar.setVisibility(View.GONE);
                    }
                    
                    if (splashView.isShown()) {
                        splashView.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Settings, user agent, cookie and bridge are all applied before loadUrl so the first request
     * already uses them. Needs url to be set first, and runs only when onCreate found a non-empty
     * address.
     */
    public final void loadUrlWithSettings() {
        webView.setting(this);

        SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);

        // 获取User-Agent
        String userAgentString = sp.getString("ua", "");
        // A user agent is built only when one is stored under "ua". Otherwise the WebView keeps
        // its default.
        if (!TextUtils.isEmpty(userAgentString)) {
            String packageName =  getPackageName();
            String language = getResources().getConfiguration().locale.getLanguage();
            // Short, non-daylight display name of the default zone. A zone eight hours ahead, for
            // example, could give "GMT+08:00".
            String timeZone = TimeZone.getDefault().getDisplayName(false, 0);
            String country = Locale.getDefault().getCountry();

            HashMap<String, Object> uaValues = new HashMap<>();
            uaValues.put("timeZone", timeZone);
            uaValues.put("language", language);
            uaValues.put("country", country);
            uaValues.put("packageName", packageName);
            uaValues.put("facebookWebapp", getPackageName());

            // Every "Linux" in the stored string is followed by the map's toString. For example,
            // "(Linux; Android 13)" becomes "(Linux;{language=en, country=US, ...}; Android 13)".
            // Key order follows HashMap iteration, not insertion.
            webView.getSettings().setUserAgentString(userAgentString.replace("Linux", "Linux;" + uaValues + ";"));
            LogUtil.debug("UserAgentString1: " + userAgentString.replace("Linux", "Linux;" + uaValues + ";"));
        }

        // 获取Cookie
        String cookie = sp.getString("Cookie", "");
        if (!TextUtils.isEmpty(cookie)) {
            String host = "";
            try {
                // If url does not parse, host stays empty and setCookie is still called with that
                // empty host.
                host = new URL(url).getHost();
            } catch (Exception e) {
                e.printStackTrace();
            }
            CookieManager.getInstance().setCookie(host, cookie);
        }

        // Registered before loadUrl, so the first page can already reach the bridge as
        // window.jsBridge.
        webView.addJavascriptInterface(new JsBridge(this), "jsBridge");
        webView.loadUrl(url);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Only logs the "message_json" extra. A null intent or a missing extra returns quietly, and
     * any exception is printed rather than thrown.
     */
    public final void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            String notificationMessage = intent.getStringExtra("message_json");
            if (notificationMessage == null) {
                return;
            }
            LogUtil.debug("notificationMessage:" + notificationMessage);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
