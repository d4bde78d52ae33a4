/*
 * Callback that receives a single tolerance value as a long.
 */
package ai.belmetor.apm.configuration.cp

fun interface ToleranceValueCallback {
    fun invoke(value: Long)
}
