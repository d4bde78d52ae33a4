package ai.belmetor.apm.webview.webview_trace.util

import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.apm.webview.webview_trace.configuration.TraceConfigurations
import android.util.DisplayMetrics

/**
 * Tells whether a web view of the given size is full screen: it is when it covers at least the
 * configured part of the display area. Null when the display is unknown.
 */
internal class WebViewSizeEventResolver(
    private val displayMetricsProvider: DependencyProvider<DisplayMetrics?>,
    private val configurations: TraceConfigurations,
) {
    fun resolve(width: Int, height: Int): Boolean? {
        val metrics = displayMetricsProvider() ?: return null
        val displayArea = metrics.widthPixels.toLong() * metrics.heightPixels
        if (displayArea <= 0) return null
        return width.toLong() * height >= displayArea * configurations.getPartialViewPercentage()
    }
}
