/*
 * Builds a new WebViewVitalsEmitter on each call, binding the given beginTime with the shared
 * repository and executor, so each listener's vitals go to that beginTime's session.
 */
package ai.belmetor.apm.webview.webview_trace.handler

import ai.belmetor.apm.webview.vital.VitalsListener
import ai.belmetor.library.factory.ParameterizedFactory
import java.util.concurrent.Executor

/**
 * A [ParameterizedFactory] that creates [WebViewVitalsEmitter] instances bound to a specific `beginTime`.
 */
internal class WebViewTraceRecordFactory(
    private val repository: WebViewTraceRepository,
    private val executor: Executor,
) : ParameterizedFactory<VitalsListener, Long> {
    override fun create(params: Long): WebViewVitalsEmitter {
        return WebViewVitalsEmitter(params, repository, executor)
    }
}
