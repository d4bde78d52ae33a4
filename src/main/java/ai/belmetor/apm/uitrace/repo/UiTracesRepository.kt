package ai.belmetor.apm.uitrace.repo

import ai.belmetor.apm.cache.model.ScreenLoadingCacheModel
import ai.belmetor.apm.uitrace.UiTraceComponents
import ai.belmetor.apm.uitrace.model.UiTraceScreenLoadingModel
import ai.belmetor.apm.uitrace.model.UiTraceScreenModel

/**
 * Running UI traces by runtime trace id: created, initialised with start data, ended with end
 * data (the stored model comes back when the trace was stored).
 */
interface UiTracesRepository {
    fun createUiTrace(runtimeTraceId: String, startTimestamp: Long): UiTraceComponents?
    fun getOrCreateUiTrace(runtimeTraceId: String, startTimestamp: Long): UiTraceComponents?
    fun initUiTrace(runtimeTraceId: String, initModel: UiTraceScreenLoadingModel)
    fun endUiTrace(runtimeTraceId: String, params: UiTraceScreenModel): ScreenLoadingCacheModel?
    fun onSessionChanged(sessionId: String)
    fun updateAllTraces(params: UiTraceScreenModel)
    fun clearTraces()
}
