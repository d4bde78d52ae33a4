/*
 * Extends span tracking with session observer registration, clearing and new-session handling.
 */
package ai.belmetor.apm.customspans.manager

internal interface CustomSpanManager : CustomSpanTracker {
    fun registerSessionObserver()

    fun clear()

    fun onNewSession()
}
