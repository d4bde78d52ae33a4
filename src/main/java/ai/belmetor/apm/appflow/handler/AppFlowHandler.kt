package ai.belmetor.apm.appflow.handler

import ai.belmetor.apm.appflow.model.FlowModel

/**
 * The flows of the current app launch. Every call but [clear] and [get] answers null while the
 * feature is disabled.
 */
interface AppFlowHandler {
    fun startFlow(name: String, timeStampInMicroSecond: Long, monotonicTime: Long, shouldLog: Boolean): Boolean?
    fun updateFlowEndTime(name: String, endTimeInMicroSecond: Long): Boolean?

    /** True when the span is longer than the idle threshold; the running flows are then ended with reason [endReason]. */
    fun checkFlowDuration(startTimeInMicroSecond: Long, endTimeInMicroSecond: Long, endReason: Int): Boolean?
    fun updateFlowValue(name: String, value: Int): Boolean?
    fun addFlowAttribute(name: String, key: String, value: String): Boolean?
    fun updateFlowAttribute(name: String, key: String, newValue: String): Boolean?
    fun removeFlowAttribute(name: String, key: String): Boolean?
    fun getFlowAttributeCount(name: String): Int?
    fun getFlowCountByName(name: String): Int?
    fun clear()
    fun startSession(newSessionId: String): Int?
    fun get(sessionId: String): List<FlowModel>
    fun changeSession(newSessionId: String, currentSessionId: String?): Boolean?
    fun clearFlowsForAppLaunch()
    fun updateFlowState(flowState: Int, shouldLog: Boolean?): Boolean?
    fun setFlowsEnabled(enabled: Boolean): Boolean?

    /** The given core session ids that no running flow of this launch started in. */
    fun getSessionsWithoutRunningFlows(sessionIds: List<String>): List<String>?
}
