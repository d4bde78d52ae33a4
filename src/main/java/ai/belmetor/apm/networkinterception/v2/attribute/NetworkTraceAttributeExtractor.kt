/*
 * Turns a finished network log into trace attributes supplied by registered listeners. extract
 * asks the attributes handler for its listeners only while network tracing is enabled.
 * collectAttributes maps the log to one trace that all listeners share, and each matching
 * listener's pairs pass through the sanitizer, which drops invalid ones. Failures are reported and
 * logged, and the caller gets null.
 */
package ai.belmetor.apm.networkinterception.v2.attribute

import ai.belmetor.apm.attributes.listeners.OnNetworkTraceListener
import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.handler.attributes.AttributesHandler
import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.apm.model.NetworkTrace
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.internal.servicelocator.Provider
import ai.belmetor.library.map.Mapper
import ai.belmetor.library.sanitize.Sanitizer
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage

internal class NetworkTraceAttributeExtractor(
    private val handlerProvider: Provider<AttributesHandler?>,
    private val mapper: Mapper<APMNetworkLog, NetworkTrace>,
    private val sanitizer: Sanitizer<TraceAttribute>,
    private val configuration: ApmSettings,
) {

    private fun collectAttributes(
        listeners: List<OnNetworkTraceListener?>,
        log: APMNetworkLog,
    ): ArrayList<TraceAttribute> {
        val attributes: ArrayList<TraceAttribute> = arrayListOf()
        val trace = mapper.map(log)
        // Every attribute from this log carries the same name: method GET and url /items give
        // "[GET] /items", and a missing part becomes NullMethod or NullUrl.
        val traceName = StringBuilder().apply {
            append('[')
            append(log.method ?: "NullMethod")
            append("] ")
            append(log.url ?: "NullUrl")
        }.toString()
        listeners.forEach { listener ->
            listener?.addNonNullAttributes(attributes, traceName, trace)
        }

        return attributes
    }

    // Only listeners whose predicate matches the trace url contribute attributes.
    private fun OnNetworkTraceListener.addNonNullAttributes(
        attributes: MutableList<TraceAttribute>, traceName: String, trace: NetworkTrace
    ) {

        val url = trace.url ?: return
        // A null predicate or a false check skips this listener, as does a trace without a url.
        predicate?.check(url)?.takeIf { it } ?: return
        // A null map adds nothing; each pair is wrapped with the trace name and kept only if the
        // sanitizer returns it.
        addAttributesOnFinish(trace)?.entries?.forEach { (key, value) ->
            sanitizer.sanitize(TraceAttribute(name = traceName, key = key, value = value))?.let { attributes.add(it) }
        }
    }

    fun extract(apmNetworkLog: APMNetworkLog): List<TraceAttribute>? {
        val result = runCatching {
            handlerProvider()?.takeIf {
                configuration.isNetworkEnabled
            }?.getAll()?.let {
                collectAttributes(it, apmNetworkLog)
            }
        }
        result.exceptionOrNull()?.let { error ->
            val message = constructErrorMessage(null, error)
            InstabugCore.reportError(error, message)
            BelmetorSDKLogger.e("BELMETOR-APM", message, error)
        }
        // This is null both when an exception was caught and when there is no handler, tracing is
        // off or getAll returns null.
        return result.getOrNull()
    }

}
