package ai.belmetor.apm.webview.vital

/**
 * Receives one web-vital value per call, on the WebView's JavaBridge thread; a metric can repeat
 * as its value changes.
 */
interface VitalsListener {
    fun onCls(value: Double)

    fun onFid(value: Double)

    fun onLCP(value: Double)
}
