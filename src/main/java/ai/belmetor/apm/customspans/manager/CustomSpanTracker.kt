/*
 * Records finished custom spans by name, start and duration in microseconds, and checks span
 * names.
 */
package ai.belmetor.apm.customspans.manager

internal interface CustomSpanTracker {
    fun createCustomSpan(name: String, startTimeMicro: Long, durationMicro: Long)

    fun validateSpanName(name: String): String?

    fun saveCustomSpan(name: String, startTimeMicro: Long, durationMicro: Long)
}
