/*
 * The constructor configures the settings and installs both clients. When the chrome client opens
 * the chooser, it stores the page's ValueCallback in filePathCallback. handleActivityResult must
 * be called by the hosting activity from its own result callback; it delivers the chosen Uris and
 * clears the field, so only one chooser callback is held at a time. loadUrl forwards to the
 * WebView.
 */
package com.renvatro.android.smartpanicsNG.features.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Sets up a WebView for the server's pages: scripts and storage on, links kept inside, the page's location, camera
 * and microphone requests granted (the app asks the user for those permissions), and a file chooser whose result
 * comes back under request code 8889745 through handleActivityResult.
 */
public class WebViewBase {

    public static final int FILE_CHOOSER_REQUEST = 8889745;

    private final WebView webView;
    private final Activity activity;
    private ValueCallback<Uri[]> filePathCallback;

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewBase(WebView webView, Activity activity) {
        this.webView = webView;
        this.activity = activity;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Location is granted for this origin without retaining it (retain false), so the
                // grant is not kept beyond the current page.
                callback.invoke(origin, true, false);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // grant receives the same resource list the request carries, for example both
                // video and audio capture.
                request.grant(request.getResources());
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // An earlier callback still waiting is answered with null, meaning cancelled,
                // before the new one is stored, so WebView never keeps a chooser request that gets
                // no answer.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = callback;
                try {
                    WebViewBase.this.activity.startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
                    return true;
                } catch (ActivityNotFoundException e) {
                    filePathCallback = null;
                    return false;
                }
            }
        });
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /** Hands the file chooser's result to the page that asked for it. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, or a result with no callback waiting, are ignored, so the host can
        // forward every result here.
        if (requestCode != FILE_CHOOSER_REQUEST || filePathCallback == null) return;
        Uri[] files = null;
        // Multiple picks arrive as ClipData and are checked first; a single pick comes in getData.
        // A cancel or an empty result leaves files null, which the page reads as no file chosen.
        if (resultCode == Activity.RESULT_OK && data != null && data.getClipData() != null) {
            files = new Uri[data.getClipData().getItemCount()];
            for (int i = 0; i < files.length; i++) files[i] = data.getClipData().getItemAt(i).getUri();
        } else if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            files = new Uri[]{data.getData()};
        }
        filePathCallback.onReceiveValue(files);
        // Clearing the field keeps the same callback from being answered twice.
        filePathCallback = null;
    }
}
