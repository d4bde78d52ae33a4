/*
 * Declares the flow-cache operations that DefaultEventHandler carries out on the core database.
 * Inserts return a row id or -1, the other writes a count of rows changed, and every name-based
 * call is scoped to one app launch id. getSessionsWithoutRunningFlows alone may return null.
 */
package ai.belmetor.apm.appflow.handler

import ai.belmetor.apm.appflow.model.FlowModel

/** The flow cache: flows, their attributes and their links to APM sessions. */
interface EventHandler {
    fun insertFlow(flow: FlowModel): Long
    fun linkSession(sessionId: String, appLaunchId: String): Int
    fun linkNewSession(sessionId: String, appLaunchId: String): Int
    fun countFlowsForSession(sessionId: String): Int
    /**
     * Trims one session's links to the newest limit flows, leaving the flows stored.
     */
    fun trimToRequestLimit(sessionId: String, limit: Int): Int
    /**
     * Trims flows across the whole store, keeping every flow linked to the given session.
     */
    fun trimToStoreLimit(sessionId: String, limit: Int): Int
    fun setFlowEndTime(name: String, endTimeMicro: Long, appLaunchId: String): Int
    fun markLongFlows(appLaunchId: String, value: Int): Int
    fun setFlowValue(name: String, value: Int, appLaunchId: String): Int
    fun addAttribute(name: String, key: String, value: String, appLaunchId: String): Long
    fun updateAttribute(name: String, key: String, value: String, appLaunchId: String): Int
    fun removeAttribute(name: String, key: String, appLaunchId: String): Int
    fun countAttributes(name: String, appLaunchId: String): Int
    fun countByName(name: String, appLaunchId: String): Int
    fun clear()
    fun getFlowsForSession(sessionId: String): List<FlowModel>
    fun clearFlows(appLaunchId: String)
    fun setFlowState(state: Int, shouldLog: Boolean?, appLaunchId: String): Int
    fun setFlowsEnabled(enabled: Boolean, appLaunchId: String): Int
    fun getSessionsWithoutRunningFlows(sessionIds: List<String>, appLaunchId: String): List<String>?
}
