package ai.belmetor.apm.webview.webview_trace.configuration

/**
 * Web view trace configuration: the backend values of "ui.webviews", the user switch
 * ([isSdkEnabled]) and [enabled], which says whether web views are traced.
 */
interface TraceConfigurations {
    val enabled: Boolean

    fun isFeatureEnabled(): Boolean
    fun setFeatureEnabled(enabled: Boolean)
    fun isSdkEnabled(): Boolean
    fun setSdkEnabled(enabled: Boolean)
    fun getRequestLimit(): Int
    fun setRequestLimit(requestLimit: Int)
    fun getStoreLimit(): Int
    fun setStoreLimit(storeLimit: Int)
    fun getMaxCallbackThresholdMs(): Int
    fun setMaxCallbackThresholdMs(maxCallbackThresholdMs: Int)
    fun isPartialViewEnabled(): Boolean
    fun setPartialViewEnabled(enabled: Boolean)
    fun getPartialViewPercentage(): Float
    fun setPartialViewPercentage(percentage: Float)
    fun reset()
}
