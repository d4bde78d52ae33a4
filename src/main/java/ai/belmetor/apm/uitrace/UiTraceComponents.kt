/*
 * Holds the parts created together for one UI trace: its cache model, an optional web view trace
 * handler and a power callback.
 */
package ai.belmetor.apm.uitrace

import ai.belmetor.apm.cache.model.ScreenLoadingCacheModel
import ai.belmetor.apm.util.powermanagement.PowerManagementCallback
import ai.belmetor.apm.webview.webview_trace.handler.WebViewTraceHandler

class UiTraceComponents internal constructor(val cacheModel: ScreenLoadingCacheModel, val webViewTraceHandler: WebViewTraceHandler?, val powerManagementCallback: PowerManagementCallback)
