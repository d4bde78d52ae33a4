package ai.belmetor.apm.configuration.cp

/**
 * Callback interface for refresh rate configuration.
 */
fun interface RefreshRateCallback {
    /**
     * refreshRate is nullable; implementations must handle null.
     */
    fun invoke(refreshRate: Float?)
}
