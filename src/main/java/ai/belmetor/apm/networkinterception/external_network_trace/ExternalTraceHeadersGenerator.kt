package ai.belmetor.apm.networkinterception.external_network_trace

import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.library.networkinterception.model.NetworkLogW3CExternalTraceIdInfo

/**
 * Generates W3C trace ids. The trace id begins with the syncable id: the time in seconds and the
 * generated pid, eight hex digits each.
 */
class ExternalTraceHeadersGenerator(
    private val traceIdGenerator: DependencyProvider<Long>,
    private val spanIdGenerator: DependencyProvider<Long>,
) {
    fun generate(timestampSeconds: Long, attachSyncableId: Boolean) = NetworkLogW3CExternalTraceIdInfo().apply {
        val generatedPid = traceIdGenerator()
        val syncableId = "%08x%08x".format(timestampSeconds and 0xFFFFFFFFL, generatedPid)
        isCaptured = false
        pid = generatedPid
        this.timestampSeconds = timestampSeconds
        fullyGeneratedId = "00-${syncableId.padEnd(32, '0')}-%016x-01".format(spanIdGenerator())
        syncableGeneratedTraceId = syncableId.takeIf { attachSyncableId }
    }
}
