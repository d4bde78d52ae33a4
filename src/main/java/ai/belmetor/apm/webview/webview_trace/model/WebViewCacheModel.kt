/*
 * Immutable cached WebView trace, as written to and read from rows.
 */
package ai.belmetor.apm.webview.webview_trace.model

internal data class WebViewCacheModel(
    val url: String,
    val startTimeStampMicro: Long,
    val durationMicro: Long,
    val isFullScreen: Boolean,
    val vitalsJson: String?,
)
