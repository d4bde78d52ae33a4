/*
 * Builds a cache model from a trace model, returning null if any of url, first capture, last
 * capture or full-screen flag is missing.
 */
package ai.belmetor.apm.webview.webview_trace.model

import ai.belmetor.library.map.Mapper

internal class WebViewCacheMapper(private val vitalsJsonMapper: Mapper<Map<String, Double>?, String?>) :
    Mapper<WebViewTraceModel, WebViewCacheModel?> {

    override fun map(from: WebViewTraceModel): WebViewCacheModel? {
        val url = from.url ?: return null
        val firstEventTime = from.firstEventTimeCapture ?: return null
        val lastEventTime = from.lastEventTimeCapture ?: return null
        val isFullScreen = from.isFullScreen ?: return null

        return WebViewCacheModel(
            url = url,
            startTimeStampMicro = firstEventTime.timeStampMicro,
            durationMicro = lastEventTime.getDurationMicroStartingFrom(firstEventTime),
            isFullScreen = isFullScreen,
            vitalsJson = vitalsJsonMapper.map(from.vitals)
        )
    }
}
