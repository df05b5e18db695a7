/*
 * Stand-in for the WebView engine's file-chooser result parsing: FileChooserParams.parseResult
 * hands over to the installed WebView provider, which the Robolectric host does not have.
 * Registered for every run in robolectric.properties. A picked file is the result's data Uri;
 * a cancel, or a result without one, gives null.
 */
package com.xj.jweb;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric routes the static FileChooserParams calls here, so handleActivityResult gets its Uri
 * array from this method during tests.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        // Null rather than an empty array: the chooser test asserts null after a cancel with no
        // intent, while RESULT_OK with a data Uri gives a one-element array.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        return new Uri[] {data.getData()};
    }
}
