package ai.belmetor.apm.configuration.cp

/**
 * Represents a feature controlled by APM configuration.
 * Each feature has a defined feature flag that indicates whether it is enabled/disabled.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class APMFeature {
    /**
     * Plain string constants; with SOURCE retention the annotation is gone after compilation. A
     * string not listed here makes the availability checks return false.
     */
    companion object {
        const val APM: String = "apm"
        const val UI_TRACE: String = "ui_trace"
        const val SCREEN_LOADING: String = "screen_loading"
        const val END_SCREEN_LOADING: String = "end_screen_loading"
        const val SCREEN_RENDERING: String = "screen_rendering"
        const val NETWORK_INTERCEPTION_ENABLED: String = "network_interception_enabled"
        const val CP_NATIVE_INTERCEPTION_ENABLED: String = "cp_native_interception_enabled"
        const val APM_NETWORK_PLUGIN_INSTALLED: String = "network_plugin_installed"
        const val CUSTOM_SPANS: String = "custom_spans"
    }
}
