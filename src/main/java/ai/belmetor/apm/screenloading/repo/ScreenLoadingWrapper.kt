/*
 * Pairs a screen's metric handler with the ui trace id it belongs to.
 */
package ai.belmetor.apm.screenloading.repo

import ai.belmetor.apm.handler.uitrace.uiloading.UiLoadingMetricHandler

internal data class ScreenLoadingWrapper(
    val uiLoadingMetricHandler: UiLoadingMetricHandler,
    var uiTraceId: Long,
)
