package ai.belmetor.apm.appflow.manager

import ai.belmetor.apm.model.TimedValue

/** The public flow API: start (add), set an attribute (update) and end (remove). */
interface AppFlowManagerContract {
    fun add(event: TimedValue)
    fun update(event: TimedValue)
    fun remove(event: TimedValue)
}
