package ai.belmetor.apm.webview.vital

import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.util.DeviceStateProvider
import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * WebVitalsBridge is a bridge class that allows the WebViews to send web vitals
 * to the native side. It is designed to be used with the WebView component.
 */
internal class WebVitalsBridge : VitalsListener {

    /**
     * Only the listener from the latest startMonitoring call is kept. Callbacks that arrive before
     * it is set are dropped.
     */
    private var listener: VitalsListener? = null

    /**
     * Attaches a JavaScript interface to the provided WebView, enabling the WebView to communicate with the app.
     *
     * This method ensures that the required conditions are met before attaching the interface:
     * 1. JavaScript must be enabled in the WebView settings. (User responsibility to enable JavaScript)
     * 2. The Android OS version must be Oreo (API level 26) or higher to support the necessary features.
     *
     * The JavaScript interface is added with the name "BelmetorVitals", which must match
     * `BelmetorVitals` methods.
     *
     * @param webView The WebView to which the JavaScript interface should be added.
     * @return `true` if the JavaScript interface was successfully attached, or `false` if the conditions were not met.
     *
     * **Requirements:**
     * - The user **must** enable JavaScript in the WebView.
     * - The device must run Android Oreo (API 26) or above.
     */
    fun attachJavascriptInterface(webView: WebView): Boolean {
        // Both checks mirror startMonitoring. Attaching without them would expose a bridge that
        // never gets a script.
        return if (webView.settings.javaScriptEnabled && (DeviceStateProvider.getOSVersion()) >= Build.VERSION_CODES.O) {
            // This name must match the identifier the injected script calls. Objects added here
            // become visible to page JavaScript only after the page next loads.
            webView.addJavascriptInterface(this, "BelmetorVitals")
            true
        } else {
            false
        }
    }

    /**
     * Starts monitoring web vitals (CLS, FID, LCP) in the provided WebView by injecting a JavaScript snippet.
     *
     * This method ensures the following prerequisites are met before injecting the JavaScript:
     * 1. JavaScript must be enabled in the WebView: `webView.settings.javaScriptEnabled == true`.
     * 2. The Android OS version must be Oreo (API level 26) or above to ensure compatibility.
     *
     * If the conditions are met, the method evaluates the JavaScript snippet asynchronously in the WebView context.
     *
     * @param webView The WebView instance where the JavaScript snippet will be executed to monitor web vitals.
     * @param listener The VitalsListener instance to handle callbacks for CLS, FID, and LCP metrics.
     *
     * **Requirements:**
     * - The WebView must have JavaScript enabled. The user is responsible for this setting.
     * - The device running the app must be Android Oreo (API 26) or later.
     *
     */
    fun startMonitoring(webView: WebView, listener: VitalsListener) {
        if (webView.settings.javaScriptEnabled &&
            DeviceStateProvider.getOSVersion() >= Build.VERSION_CODES.O
        ) {
            // The listener is set before the script runs, so the earliest vitals reach it.
            this.listener = listener
            // The script appends a tag to document.head and fetches the library over the network.
            // Without a connection, only onError fires.
            webView.evaluateJavascript(injectionScript, null)
        }
    }

    /**
     * JavaScript interface methods are called on a WebView background thread, not the main thread.
     * The listener must cope with that.
     */
    @JavascriptInterface
    override fun onCls(value: Double) {
        listener?.onCls(value)
    }

    @JavascriptInterface
    override fun onFid(value: Double) {
        listener?.onFid(value)
    }

    @JavascriptInterface
    override fun onLCP(value: Double) {
        listener?.onLCP(value)
    }

    @JavascriptInterface
    fun onError(message: String) {
        // The page-supplied message serves as both the exception text and the log text.
        IBGDiagnostics.reportNonFatalAndLog(Exception(message), message, "BELMETOR-APM")
    }

    /**
     * Every callback passes reportAllChanges, so each metric can be reported many times as its
     * value updates.
     */
    companion object {
        // A JavaScript string that imports the web-vitals library and sets up listeners for CLS, FID, and LCP.
        private val injectionScript = """
    (function() {

      var script = document.createElement('script');
      // pinned to version 4.0.0 for stability 
      script.src = 'https://unpkg.com/web-vitals@4.0.0/dist/web-vitals.iife.js';

      script.onload = function() {
        // IMPORTANT: Check *again* after our script loads, in case it overwrote or failed.
        if (window.webVitals) { // Does the webVitals object exist?

          // Check specifically for each function before calling it
          if (typeof window.webVitals.onCLS === 'function') {
            window.webVitals.onCLS(function(vital) { BelmetorVitals.onCls(vital.value); }, { reportAllChanges: true });
          } else {
            BelmetorVitals.onError('BelmetorVitals: webVitals.onCLS is not a function after script load.');
          }

          if (typeof window.webVitals.onFID === 'function') {
            window.webVitals.onFID(function(vital) { BelmetorVitals.onFid(vital.value); }, { reportAllChanges: true });
          } else {
            BelmetorVitals.onError('BelmetorVitals: webVitals.onFID is not a function after script load.'); // Log the specific error
          }

          if (typeof window.webVitals.onLCP === 'function') {
            window.webVitals.onLCP(function(vital) { BelmetorVitals.onLCP(vital.value); }, { reportAllChanges: true });
          } else {
            BelmetorVitals.onError('BelmetorVitals: webVitals.onLCP is not a function after script load.');
          }

        } else {
          BelmetorVitals.onError('BelmetorVitals: window.webVitals object not found after script load.');
        }
      };

      script.onerror = function() {
         // Handle case where the script *itself* fails to load (network error, etc)
         BelmetorVitals.onError('BelmetorVitals: Failed to load web-vitals script from unpkg.');
         
      };

      document.head.appendChild(script);
    })();
""".trimIndent()
    }
}
