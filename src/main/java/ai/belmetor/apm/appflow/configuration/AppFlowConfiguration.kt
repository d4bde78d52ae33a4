package ai.belmetor.apm.appflow.configuration

interface AppFlowConfiguration {
    var featureEnabled: Boolean
    var attributesEnabled: Boolean
    var requestLimit: Int
    var storeLimit: Int
    var attributesStoreLimit: Int
    var idlingTimeThresholdMs: Int

    /** APM and the app flows feature are both on. */
    val enabled: Boolean

    /** The longest background stay, in microseconds, that running flows outlive. */
    fun maxFlowDuration(): Long = idlingTimeThresholdMs * 1000L

    fun reset()
}
