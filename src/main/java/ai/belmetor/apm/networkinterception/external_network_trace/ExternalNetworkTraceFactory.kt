package ai.belmetor.apm.networkinterception.external_network_trace

import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.library.factory.ParameterizedFactory
import ai.belmetor.library.networkinterception.model.NetworkLogW3CExternalTraceIdInfo

/**
 * From the traceparent header the app already set (or null), the W3C ids of one request: none when
 * W3C trace ids are off, the captured id when the app set one, else a generated id to inject.
 */
class ExternalNetworkTraceFactory(
    private val settings: ApmSettings,
    private val generator: ExternalTraceHeadersGenerator,
) : ParameterizedFactory<NetworkLogW3CExternalTraceIdInfo?, String?> {

    override fun create(capturedTraceparent: String?): NetworkLogW3CExternalTraceIdInfo? = when {
        !settings.isW3CNetworkExternalTraceIdEnabled -> null
        capturedTraceparent != null -> NetworkLogW3CExternalTraceIdInfo().apply {
            isCaptured = true
            syncableCapturedTraceId = capturedTraceparent.split('-').getOrNull(1)
                ?.takeIf { settings.isAttachingCapturedW3CExternalTraceIdEnabled }
        }
        else -> generator.generate(
            System.currentTimeMillis() / 1000, settings.isAttachingGeneratedW3CExternalTraceIdEnabled
        )
    }
}
