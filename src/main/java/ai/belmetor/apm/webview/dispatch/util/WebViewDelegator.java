/*
 * Provides static entry points for setting a WebView's client and starting each kind of load, so
 * call sites can pass the WebView as the first argument instead of calling an instance method;
 * every wrapper forwards its arguments unchanged.
 */
package ai.belmetor.apm.webview.dispatch.util;

import ai.belmetor.library.transform.TransformationClass;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

/**
 * Static wrappers that forward to the corresponding {@link WebView} calls.
 */
@TransformationClass
public class WebViewDelegator {

    /**
     * Private, so the class is never instantiated and is used only through its static methods.
     */
    private WebViewDelegator() {
    }

    public static void setClient(WebView webView, WebViewClient webViewClient) {
        webView.setWebViewClient(webViewClient);
    }

    public static void loadUrl(WebView webView, String url) {
        webView.loadUrl(url);
    }

    /**
     * The raw Map goes to WebView's header overload unchecked, so its keys and values must be
     * Strings.
     */
    public static void loadUrlWithHeaders(WebView webView, String url, Map headers) {
        webView.loadUrl(url, headers);
    }

    /**
     * The byte array is sent as the POST request body.
     */
    public static void postUrl(WebView webView, String url, byte[] byteArray) {
        webView.postUrl(url, byteArray);
    }

    public static void loadData(WebView webView, String data, String mime, String encoding) {
        webView.loadData(data, mime, encoding);
    }

    public static void loadDataWithBaseUrl(WebView webview, String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        webview.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
