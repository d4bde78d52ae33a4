/*
 * Builds the parts of a UI trace from a start timestamp. It first makes a new cache model stamped
 * with that time, then a web view handler keyed by the model's id and a power callback bound to
 * that same model.
 */
package ai.belmetor.apm.uitrace

import ai.belmetor.apm.cache.model.ScreenLoadingCacheModel
import ai.belmetor.apm.util.powermanagement.PowerManagementCallback
import ai.belmetor.apm.webview.webview_trace.handler.WebViewTraceHandler
import ai.belmetor.library.factory.ParameterizedFactory

internal class UiTraceComponentsFactory(private val webViewTraceHandlerFactory: ParameterizedFactory<WebViewTraceHandler?, Long>?, private val powerManagementCallbackFactory: ParameterizedFactory<PowerManagementCallback, ScreenLoadingCacheModel>) :
    ParameterizedFactory<UiTraceComponents?, Long> {

    override fun create(timestamp: Long): UiTraceComponents {
        val cacheModel = ScreenLoadingCacheModel().apply { startTime = timestamp }
        // The handler is null when no handler factory was supplied or when that factory returns
        // null.
        val webViewTraceHandler = webViewTraceHandlerFactory?.create(cacheModel.id)
        val powerManagementCallback = powerManagementCallbackFactory.create(cacheModel)

        return UiTraceComponents(cacheModel, webViewTraceHandler, powerManagementCallback)
    }
}
