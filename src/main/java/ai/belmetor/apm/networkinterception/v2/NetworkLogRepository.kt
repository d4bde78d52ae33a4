/*
 * Pairs the start and completion of each network request by its reference object. startLog creates
 * an empty APM log for the reference, and completeLog removes that log, fills it from the finished
 * model, extracts trace attributes and passes both to the handler. The pending map holds
 * references weakly, so an entry goes away once its reference is collected. Exceptions are logged
 * and reported, never thrown.
 */
package ai.belmetor.apm.networkinterception.v2

import ai.belmetor.apm.handler.networklog.NetworkLogHandler
import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.apm.networkinterception.v2.attribute.NetworkTraceAttributeExtractor
import ai.belmetor.library.core.InstabugCore
import ai.belmetor.library.diagnostics.IBGDiagnostics
import ai.belmetor.library.factory.Factory
import ai.belmetor.library.fill.Filler
import ai.belmetor.library.networkinterception.model.NetworkLogModel
import ai.belmetor.library.util.BelmetorSDKLogger
import ai.belmetor.library.util.extenstions.constructErrorMessage
import java.util.Collections
import java.util.WeakHashMap

/**
 * Converts the incomplete request references incoming to a supported [APMNetworkLog]
 * then fills the model from the complete [NetworkLogModel] model.
 *
 * @see [NetworkLogHandler]
 */
internal class NetworkLogRepository(
    private val modelFactory: Factory<APMNetworkLog>,
    private val modelFiller: Filler<APMNetworkLog, NetworkLogModel>,
    private val attributesProvider: NetworkTraceAttributeExtractor,
    private val handler: NetworkLogHandler,
) {
    /** Saves the model from the beginning. */
    private val pendingLogs: MutableMap<Any, APMNetworkLog>
        = Collections.synchronizedMap(WeakHashMap())

    private fun reportReceivedClient(model: NetworkLogModel) {
        // Maps the id of the client that produced the log to its diagnostic event.
        val diagnosticEvent = when (model.clientId) {
            // Ids 0 and 1 share an event, as do 3 and 6; an unlisted id such as 4 falls to the
            // other-client event.
            0,
            1 -> "apm_received_okhttp"
            2 -> "apm_received_urlconnection"
            3,
            6 -> "apm_received_grpc"
            else -> "apm_received_other_network_client"
        }
        IBGDiagnostics.logEvent(diagnosticEvent)
    }

    fun startLog(reference: Any) {
        try {
            // A second startLog for the same reference replaces its pending log with a fresh one.
            synchronized(reference) { pendingLogs[reference] = modelFactory.create() }
        } catch (t: Throwable) {
            BelmetorSDKLogger.e(
                "BELMETOR-APM",
                constructErrorMessage(null, t).also {
                    InstabugCore.reportError(t, it)
                },
                t,
            )
        }
    }

    fun completeLog(reference: Any, networkLogModel: NetworkLogModel) {
        try {
            // Removing rather than reading means a repeat completeLog for the same reference finds
            // nothing and does nothing.
            val model: APMNetworkLog? = synchronized(reference) {
                pendingLogs.remove(reference)
            }
            // A completion without a prior startLog yields null, so it is neither handled nor
            // counted in diagnostics.
            model?.let {
                modelFiller.fill(it, networkLogModel)
                val attributes = attributesProvider.extract(it)
                handler.handle(it, attributes)
                reportReceivedClient(networkLogModel)
            }
        } catch (t: Throwable) {
            BelmetorSDKLogger.e(
                "BELMETOR-APM",
                constructErrorMessage(null, t).also {
                    InstabugCore.reportError(t, it)
                },
                t,
            )
        }
    }
}
