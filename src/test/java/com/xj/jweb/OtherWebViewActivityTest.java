/*
 * Robolectric tests for the second WebView screen: that the main page's jsBridge call starts it
 * with the URL and fullscreen choice, that it applies the saved cookie and the modified User
 * Agent, and that back walks page history before closing. open builds the screen straight from an
 * intent carrying the extra_url and extra_fullscreen extras.
 */
package com.xj.jweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
import android.webkit.CookieManager;

import com.wwg998x89.h5app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.web.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class OtherWebViewActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private OtherWebViewActivity open(String url, boolean fullscreen) {
        Intent intent = new Intent(context, OtherWebViewActivity.class)
                .putExtra("extra_url", url).putExtra("extra_fullscreen", fullscreen);
        return Robolectric.buildActivity(OtherWebViewActivity.class, intent).setup().get();
    }

    private static boolean fullscreen(OtherWebViewActivity activity) {
        // Reads the fullscreen window flag, which the activity sets from the fullscreen choice it
        // was given.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void pageOpensSecondScreenThroughTheBridge() {
        // Calls the bridge object the main WebView registered, as page script would, then starts
        // the recorded intent as the second activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((JsBridge) shadowOf(main.webView).getJavascriptInterface("jsBridge")).openWebView("https://example.com/second", true);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OtherWebViewActivity.class.getName(), intent.getComponent().getClassName());

        OtherWebViewActivity other = Robolectric.buildActivity(OtherWebViewActivity.class, intent).setup().get();
        // The webView field must be the layout's webview view, not a separate instance.
        assertSame(other.findViewById(R.id.webview), other.webView);
        assertEquals("https://example.com/second", shadowOf(other.webView).getLastLoadedUrl());
        assertTrue(shadowOf(other.webView).getJavascriptInterface("jsBridge") instanceof JsBridge);
        // The ";{" marker shows the modified User Agent is applied here as on the main screen.
        assertTrue(other.webView.getSettings().getUserAgentString().contains("Linux;{"));
        assertTrue(fullscreen(other));
    }

    @Test
    public void storedCookieIsSetOnStart() {
        // commit writes synchronously, so the value is in place before the activity starts and
        // reads it.
        context.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("Cookie", "session=abc").commit();
        open("https://example.com/page", false);
        // The cookie is read back for the site root, a different path from the page that was
        // opened.
        assertEquals("session=abc", CookieManager.getInstance().getCookie("https://example.com/"));
    }

    @Test
    public void backGoesBackInThePageThenCloses() {
        OtherWebViewActivity other = open("https://example.com/page", false);
        assertFalse(fullscreen(other));
        shadowOf(other.webView).setCanGoBack(true);
        other.onBackPressed();
        assertEquals(1, shadowOf(other.webView).getGoBackInvocations());
        assertFalse(other.isFinishing());
        shadowOf(other.webView).setCanGoBack(false);
        // Unlike the main screen, no second press or toast is needed: without history one press
        // closes.
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }
}
