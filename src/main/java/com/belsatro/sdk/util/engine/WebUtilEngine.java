package com.belsatro.sdk.util.engine;

import android.webkit.WebView;

/**
 * Scripts run in web views, e.g. for the html video players of embedded videos.
 */
public class WebUtilEngine {

    public void evaluateJavascript(WebView webView, String javascript) {
        webView.evaluateJavascript(javascript, null);
    }

    public void jsPlayVideo(WebView webView) {
        evaluateJavascript(webView, "document.querySelectorAll('video').forEach(function(v) { v.play(); });");
    }

    public void jsPauseVideo(WebView webView) {
        evaluateJavascript(webView, "document.querySelectorAll('video').forEach(function(v) { v.pause(); });");
    }
}
