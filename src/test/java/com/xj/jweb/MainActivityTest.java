/*
 * Robolectric tests that start MainActivity through its launcher intent and check what it wires
 * up: page loading, progress and splash, copying the registration id, back-press exit, the file
 * chooser round trip, notification intents, and keeping User Agent and cookies across starts. Each
 * test builds a fresh activity through launch, and logged looks for an exact log message captured
 * by ShadowLog.
 */
package com.xj.jweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;

import com.engagelab.privates.core.api.MTCorePrivatesApi;
import com.wwg998x89.h5app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.web.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Uses the package's launcher intent so the activity starts as a real launch would; setup
     * drives it through create, start and resume. Extras are merged in, which is how notification
     * payloads reach it.
     */
    private ActivityController<MainActivity> launch(Intent extra) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (extra != null) intent.putExtras(extra);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static boolean logged(String message) {
        // Exact match on the whole message, so any change of wording or an added prefix makes the
        // check fail.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(message));
    }

    @Test
    public void startLoadsLandingPage() {
        MainActivity activity = launch(null).get();
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals("https://example.com/", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("jsBridge") instanceof JsBridge);
        // Masks the window's flags bitfield to check that keep-screen-on is set.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        // With notifications in their default state the activity logs the enabled message;
        // disabledNotificationsAreLogged covers the other branch.
        assertTrue(logged("通知权限被启用"));
    }

    @Test
    public void progressHidesBarAndSplashAtFullAndRunsPageScript() {
        MainActivity activity = launch(null).get();
        activity.pageScript = "window.ready()";
        // At 40 the bar shows the progress and the splash stays up.
        activity.chromeClient.onProgressChanged(activity.webView, 40);
        assertEquals(40, activity.progressBar.getProgress());
        assertEquals(View.VISIBLE, activity.splashView.getVisibility());
        activity.chromeClient.onProgressChanged(activity.webView, 100);
        // Idling the main looper runs anything queued on it, so the script and visibility changes
        // are settled before the asserts.
        ShadowLooper.idleMainLooper();
        assertEquals("window.ready()", shadowOf(activity.webView).getLastEvaluatedJavascript());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
        assertEquals(View.GONE, activity.splashView.getVisibility());
    }

    @Test
    public void tapOnIdCopiesIt() {
        MainActivity activity = launch(null).get();
        // Child index 3 of the root layout is the view whose click copies the id; reordering the
        // layout breaks this lookup.
        activity.rootLayout.getChildAt(3).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The stub saves the id on first use, so this call returns the same id the activity
        // copied.
        assertEquals(MTCorePrivatesApi.getRegistrationId(context), clipboard.getText().toString());
        assertEquals("内容已复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackThenNeedsTwoPressesWithinThreeSeconds() {
        MainActivity activity = launch(null).get();
        // With page history the first press goes back in the page instead of counting toward exit.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());

        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        // With no history the first press only shows the hint toast.
        assertEquals(context.getString(R.string.back_again_exit), ShadowToast.getTextOfLatestToast());
        // After three seconds the first press has expired, so the next one starts over: a second
        // toast and no finish.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // A press inside the window finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickedFileReachesThePageOnce() {
        MainActivity activity = launch(null).get();
        List<Uri[]> received = new ArrayList<>();
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT);
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return picker; }
        };
        Uri file = Uri.parse("content://files/1");

        assertTrue(activity.chromeClient.onShowFileChooser(activity.webView, received::add, params));
        // The code the activity passed to startActivityForResult is reused to send matching
        // results.
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        // A wrong request code must leave the callback untouched.
        activity.onActivityResult(requestCode + 1, Activity.RESULT_OK, new Intent().setData(file));
        assertTrue(received.isEmpty());
        activity.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(file));
        // The duplicate result is dropped because the first one cleared the callback.
        activity.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, received.size());
        assertEquals(file, received.get(0)[0]);

        activity.chromeClient.onShowFileChooser(activity.webView, received::add, params);
        // A new chooser arms a fresh callback; a cancel with no intent delivers null through
        // ShadowFileChooserParams.
        activity.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        assertNull(received.get(1));
    }

    @Test
    public void notificationMessageIsHandledAtLaunchAndOnNewIntent() throws Exception {
        // The payload arrives under message_json at launch and again through newIntent; the
        // singleTask launch mode checked below is what routes a later notification to the running
        // activity.
        ActivityController<MainActivity> controller = launch(new Intent().putExtra("message_json", "{\"a\":1}"));
        assertTrue(logged("notificationMessage:{\"a\":1}"));
        controller.newIntent(new Intent().putExtra("message_json", "{\"b\":2}"));
        assertTrue(logged("notificationMessage:{\"b\":2}"));
        ActivityInfo info = context.getPackageManager().getActivityInfo(controller.get().getComponentName(), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
    }

    @Test
    public void disabledNotificationsAreLogged() {
        // Notifications are turned off before launch, since the check and its log happen during
        // setup.
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        launch(null);
        assertTrue(logged("通知权限被禁用"));
    }

    @Test
    public void uaAndCookieAreKeptForTheNextStart() {
        MainActivity activity = launch(null).get();
        String ua = context.getSharedPreferences("data", Context.MODE_PRIVATE).getString("ua", "");
        // The stored ua is the engine's default; the one in use adds ";{" and the package name, so
        // the stored copy is taken before that change.
        assertTrue(ua.contains("Linux"));
        String loaded = activity.webView.getSettings().getUserAgentString();
        assertTrue(loaded.contains("Linux;{") && loaded.contains("packageName=" + context.getPackageName()));

        CookieManager.getInstance().setCookie(activity.url, "session=abc");
        // Makes later loads run the client's page callbacks, so the loadUrl below triggers
        // onPageFinished, which stores the cookie.
        shadowOf(activity.webView).performSuccessfulPageLoadClientCallbacks();
        activity.webView.loadUrl(activity.url);
        ShadowLooper.idleMainLooper();
        assertEquals("session=abc", context.getSharedPreferences("data", Context.MODE_PRIVATE).getString("Cookie", ""));

        // Clearing the cookie jar before a new launch shows the cookie comes back from
        // preferences, not from memory.
        CookieManager.getInstance().removeAllCookies(null);
        launch(null);
        assertEquals("session=abc", CookieManager.getInstance().getCookie(activity.url));
    }
}
