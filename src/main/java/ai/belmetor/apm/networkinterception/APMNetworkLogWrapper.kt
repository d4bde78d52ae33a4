package ai.belmetor.apm.networkinterception

import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.di.InterceptorsServiceLocator
import ai.belmetor.apm.networkinterception.utils.CountingInputStream
import ai.belmetor.apm.networkinterception.utils.UrlConnectionTraceInjector
import ai.belmetor.apm.networkinterception.v2.di.NetworkInterceptionDi
import ai.belmetor.library.factory.ParameterizedFactory
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.networkinterception.model.NetworkLogRequestModel
import ai.belmetor.library.networkinterception.model.NetworkLogResponseModel
import ai.belmetor.library.networkinterception.model.NetworkLogW3CExternalTraceIdInfo
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Records one request of a wrapped URLConnection as a network log model (client id 2) and hands it
 * to the same repository and handler as the core's interceptors. The log is completed once: at the
 * end of the response body, at disconnect, or on a failure.
 */
internal class APMNetworkLogWrapper(private val connection: HttpURLConnection) {
    private val model = NetworkLogModel().apply { clientId = 2; url = connection.url.toString() }
    private val repository by lazy { NetworkInterceptionDi.createNetworkLogRepository() }
    private val completed = AtomicBoolean(false)

    @Volatile
    private var startNanos = 0L

    @Volatile
    private var responded = false

    /** The headers to add: a generated traceparent, or none when the app set its own. */
    @Suppress("UNCHECKED_CAST")
    fun getInjectableHeader(existingTraceparent: String?): List<Pair<String, String>>? =
        (ApmServiceLocator.getExternalNetworkTraceFactory() as ParameterizedFactory<NetworkLogW3CExternalTraceIdInfo?, String?>)
            .create(existingTraceparent)?.also { model.injectableHeaders = it }
            ?.takeIf { it.isCaptured != true }?.fullyGeneratedId?.let { listOf("traceparent" to it) }

    /** Runs one call of the app on the connection; the first call starts the log, before the request goes out. */
    fun <T> call(response: Boolean, block: () -> T): T {
        if (startNanos == 0L) start()
        responded = responded || response
        return try {
            block()
        } catch (e: IOException) {
            end(null, e)
            throw e
        }
    }

    fun wrap(stream: InputStream?): InputStream? =
        stream?.let { CountingInputStream(it) { count -> end(count, null) } }

    fun end(bodySize: Long?, error: Throwable?) {
        if (startNanos == 0L || !completed.compareAndSet(false, true)) return
        model.durationMus = (System.nanoTime() - startNanos) / 1000
        model.response = NetworkLogResponseModel().apply {
            clientSideThrowable = error
            if (error == null && responded) runCatching {
                responseCode = connection.responseCode
                headers = connection.headerFields.toHeaders()
                contentLength = bodySize ?: connection.contentLengthLong.takeIf { it >= 0 }
            }
        }
        InterceptorsServiceLocator.postNetworkLoggingTask { repository.completeLog(this, model) }
    }

    private fun start() {
        startNanos = System.nanoTime()
        model.startTimestampMs = System.currentTimeMillis()
        UrlConnectionTraceInjector.injectTraceHeaders(connection, this)
        model.request = NetworkLogRequestModel().apply {
            method = connection.requestMethod
            headers = runCatching { connection.requestProperties.toHeaders() }.getOrNull()
        }
        repository.startLog(this)
    }

    private fun Map<String?, List<String>>.toHeaders(): Map<String, String> =
        entries.mapNotNull { (key, values) -> key?.let { it to values.joinToString(",") } }.toMap()
}
