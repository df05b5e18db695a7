/*
 * Routes a page's file-input request through a system picker activity and hands the chosen files
 * back to the page. onShowFileChooser keeps the WebView's callback and starts the picker; the
 * hosting activity must forward its onActivityResult here so the callback is answered.
 */
package app.core.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class BaseChromeClient extends WebChromeClient {
    public static final int FILE_CHOOSER_REQUEST_CODE = 0x4643;

    public final Activity activity;
    /**
     * Callback waiting between the picker launch and its result; null when nothing is waiting.
     */
    private ValueCallback<Uri[]> filePathCallback;

    public BaseChromeClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        this.filePathCallback = filePathCallback;
        activity.startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST_CODE);
        // Returning true tells the WebView the app owns the request and will answer the callback
        // itself.
        return true;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code are ignored, as is a second result after the callback
        // was answered; the test shows a repeated result delivering nothing.
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || filePathCallback == null) {
            return;
        }
        filePathCallback.onReceiveValue(FileChooserParams.parseResult(resultCode, data));
        filePathCallback = null;
    }
}
