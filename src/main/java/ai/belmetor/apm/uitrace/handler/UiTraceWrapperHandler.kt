package ai.belmetor.apm.uitrace.handler

import ai.belmetor.apm.uitrace.UiTraceComponents
import ai.belmetor.apm.uitrace.model.UiTraceScreenLoadingModel
import ai.belmetor.apm.uitrace.model.UiTraceScreenModel

/**
 * Copies start and end data into a trace's model and ends its listeners.
 */
interface UiTraceWrapperHandler {
    fun applyInitModel(wrapper: UiTraceComponents, initModel: UiTraceScreenLoadingModel)
    fun onParamsUpdated(wrapper: UiTraceComponents, params: UiTraceScreenModel)
    fun onWrapperUpdated(wrapper: UiTraceComponents)
}
