/*
 * Custom span settings: the feature switch, the name length cap, the per-session request limit and
 * the overall store limit.
 */
package ai.belmetor.apm.customspans.configuration

internal interface CustomSpanConfigProvider {
    var featureEnabled: Boolean
    var nameLengthLimit: Int

    fun setRequestLimit(limit: Int)

    fun getRequestLimit(): Int

    fun setStoreLimit(limit: Int)

    fun getStoreLimit(): Int

    fun reset()
}
