package ai.belmetor.apm.handler.networklog

import ai.belmetor.apm.cache.handler.networklog.NetworkLogRecorder
import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.apm.networkinterception.map.applySnapshot
import ai.belmetor.apm.networkinterception.map.toSnapshot
import ai.belmetor.apm.networkinterception.repository.NetworkLogStore
import ai.belmetor.apm.networkinterception.v2.attribute.TraceAttribute
import ai.belmetor.apm.sanitization.Sanitizer
import ai.belmetor.library.internal.servicelocator.Provider

/**
 * Every caller gets a new handler, so the capture state is kept in the companion object.
 */
class NetworkLogHandlerImpl(
    private val recorder: NetworkLogRecorder,
    private val store: NetworkLogStore,
    private val sanitizerProvider: Provider<Sanitizer<APMNetworkLog>?>,
) : NetworkLogHandler {

    private companion object {
        @Volatile
        var enabled = true

        @Volatile
        var paused = false
    }

    /**
     * The URL-query and listener sanitizers run first; the async sanitizer, when one is registered,
     * gets the result and the log is stored from its callback. A null from either drops the log.
     */
    override fun handle(log: APMNetworkLog, attributes: List<TraceAttribute>?) {
        if (!enabled || paused) return
        val sanitized = sanitizerProvider()?.sanitize(log) ?: return
        sanitized.attributes = attributes?.mapNotNull { attribute -> attribute.key?.let { it to attribute.value } }?.toMap()
        val asyncSanitizer = store.getSanitizer() ?: return recorder.record(sanitized)
        asyncSanitizer.sanitize(sanitized.toSnapshot()) { snapshot ->
            snapshot?.let { sanitized.applySnapshot(it) }?.takeIf { it.url != null }?.let(recorder::record)
        }
    }

    override fun getNetworkLogs(sessionId: String): List<APMNetworkLog> = recorder.getLogs(sessionId)

    override fun clear() = recorder.clear()

    override fun pause() {
        paused = true
    }

    override fun resume() {
        paused = false
    }

    override fun reset() {
        enabled = true
        paused = false
    }

    override fun enable() {
        enabled = true
    }

    override fun disable() {
        enabled = false
        recorder.clear()
    }

    override fun flush() = recorder.trim()
}
