package ai.belmetor.apm.cache.model

import ai.belmetor.apm.screenrendering.models.ScreenRenderingCacheModel
import ai.belmetor.apm.webview.webview_trace.model.WebViewCacheModel

/**
 * One UI trace. [startTime] is the UI trace id (row id of `apm_ui_traces`, joined by the screen
 * rendering, screen loading and web view rows); times are in microseconds, [frameCount] holds the
 * refresh rate at the end and [refreshRate] the lowest one reported while it ran (-1 = none).
 */
class ScreenLoadingCacheModel {
    var startTime: Long = 0
    val id: Long
        get() = startTime
    var timeStampMicro: Long = 0
    var microTime: Long = 0
    var duration: Long = 0
    var screenName: String? = null
    var screenTitle: String? = null
    var sessionId: String? = null
    var isPowerSaveMode: Boolean? = null
    var isFromCache: Boolean = false
    var batteryLevel: Int = -1
    var screenOrientation: String? = null
    var frameCount: Int = 0
    var refreshRate: Int = -1
    var lowPowerMode: Boolean = false
    val uiLoadings: MutableList<LaunchTiming> = mutableListOf()
    internal var screenRendering: ScreenRenderingCacheModel? = null
    internal var webViews: List<WebViewCacheModel>? = null
    private var flags = 0

    val slowRenderCount: Int
        get() = screenRendering?.slowFrames?.size ?: 0
    val frozenRenderCount: Int
        get() = screenRendering?.frozenFrames?.size ?: 0
    val startTimeMicro: Long
        get() = timeStampMicro
    val endTimeMicro: Long
        get() = timeStampMicro + duration

    fun hasFlag(flag: Int): Boolean = flags and flag != 0

    fun addFlag(flag: Int) {
        flags = flags or flag
    }

    fun durationInSeconds(): Number = duration / 1_000_000.0

    fun add(timing: LaunchTiming) {
        uiLoadings.add(timing)
    }
}
