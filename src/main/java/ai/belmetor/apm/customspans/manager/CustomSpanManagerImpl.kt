/*
 * Checks custom span names against the APM and feature switches, then saves each span on the
 * shared background pool under the current APM session. After each insert, the session's counters
 * are updated and the per-session and whole-store limits are applied. As a session observer, it
 * moves spans saved with no session into each new session and then drops any still left without
 * one. registerSessionObserver must be called first, or new sessions are never heard; clear
 * unregisters the observer and empties the cache.
 */
package ai.belmetor.apm.customspans.manager

import ai.belmetor.apm.cache.handler.session.SessionMetaDataCacheHandler
import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.customspans.configuration.CustomSpanConfigProvider
import ai.belmetor.apm.customspans.handler.CustomSpanCacheHandler
import ai.belmetor.apm.customspans.model.CompletedCustomSpan
import ai.belmetor.apm.customspans.validation.CustomSpanNameValidator
import ai.belmetor.apm.handler.session.SessionHandler
import ai.belmetor.apm.handler.session.SessionObserver
import ai.belmetor.apm.handler.session.SessionObserverRegistry
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.util.ApmLogHelper
import ai.belmetor.library.model.common.Session
import ai.belmetor.library.util.threading.PoolProvider
import java.util.concurrent.ThreadPoolExecutor

internal class CustomSpanManagerImpl(
    private val configProvider: CustomSpanConfigProvider,
    private val apmConfigProvider: ApmSettings,
    private val sessionHandler: SessionHandler,
    private val cacheHandler: CustomSpanCacheHandler,
    private val metaDataCacheHandler: SessionMetaDataCacheHandler,
    private val validator: CustomSpanNameValidator,
    private val logger: InternalApmLogger,
) : CustomSpanManager,
    SessionObserver {
    /**
     * Saves run here, so a span may reach the cache after createCustomSpan has returned.
     */
    private val executor: ThreadPoolExecutor = PoolProvider.getInstance().backgroundExecutor

    override fun registerSessionObserver() {
        // A registry failure is logged and swallowed, so the caller never sees it.
        runCatching {
            SessionObserverRegistry.register(this)
        }.onFailure {
            ApmLogHelper.logError(logger, "error while registering custom span manager as SessionObserver", it)
        }
    }

    private fun unregisterSessionObserver() {
        runCatching {
            SessionObserverRegistry.unregister(this)
        }.onFailure {
            ApmLogHelper.logError(logger, "error while unregistering custom span manager as SessionObserver", it)
        }
    }

    override fun onNewSessionStarted(
        runningSession: Session,
        session: Session?,
    ) {
        // migrateSpans returns how many spans it moved; the id must parse as a Long, or toLong
        // throws.
        val migrated = cacheHandler.migrateSpans(runningSession.id)
        if (migrated > 0) {
            trimSpans(runningSession.id.toLong(), migrated)
        }
        // Runs even when nothing was migrated, so spans with no session never outlive a session
        // change.
        cacheHandler.dropSpansWithoutSessions()
    }

    override fun onNewSession() {
        // There is no previous session here, so null is passed; with no current session nothing
        // happens.
        sessionHandler.getCurrentSession()?.let { onNewSessionStarted(it, null) }
    }

    override fun validateSpanName(name: String): String? {
        // APM is checked before the feature flag, so when both are off only the APM message is
        // logged.
        if (!apmConfigProvider.isApmEnabled() || !configProvider.featureEnabled) {
            if (!apmConfigProvider.isApmEnabled()) {
                logger.e(
                    "%R wasn't called. Please make sure to enable APM first by following the instructions at this link: https://docs.belmetor.ai/reference#enable-or-disable-apm"
                        .replace("%R", "APM.startCustomSpan"),
                )
            } else if (!configProvider.featureEnabled) {
                logger.e(
                    "Custom Spans wasn't enabled as the feature seems to be disabled for your Belmetor company account. " +
                        "Please contact support for more information.",
                )
            }
            return null
        }
        // The validator's result may itself be null, which createCustomSpan treats as a rejected
        // name.
        return validator.validateAndTrimName(name)
    }

    override fun createCustomSpan(
        name: String,
        startTimeMicro: Long,
        durationMicro: Long,
    ) {
        // A rejected name ends the call quietly, since the reason was already logged.
        val spanName = validateSpanName(name) ?: return

        // A negative duration drops the span after logging it.
        if (durationMicro < 0) {
            logger.e("Invalid custom span, end time should be after start time")
            return
        }

        // A duration of zero passes the check above and is saved.
        saveCustomSpan(spanName, startTimeMicro, durationMicro)
    }

    override fun saveCustomSpan(
        name: String,
        startTimeMicro: Long,
        durationMicro: Long,
    ) {
        // The insert and trimming run on the shared background pool. Callers of saveCustomSpan
        // directly skip the name and time checks in createCustomSpan.
        executor.execute { saveSpan(name, startTimeMicro, durationMicro) }
    }

    override fun clear() {
        unregisterSessionObserver()
        cacheHandler.deleteAll()
    }

    // Stores the span under the current session, if any, and trims the cache when it was inserted.
    private fun saveSpan(
        name: String,
        startTimeMicro: Long,
        durationMicro: Long,
    ) {
        val session = sessionHandler.getCurrentSession()
        val span = CompletedCustomSpan(name, startTimeMicro, durationMicro)
        // With no session the span is stored under a null id and not trimmed; the next
        // onNewSessionStarted migrates it.
        val sessionId: Long? = session?.id?.toLong()
        val newId = cacheHandler.insertSpan(span, sessionId)
        // An insert result of -1 means nothing was stored, so nothing is counted or trimmed.
        if (sessionId != null && newId != -1L) {
            trimSpans(sessionId, 1)
        }
    }

    // Counts the added spans for the session, then enforces the per-session and the overall store limits.
    private fun trimSpans(sessionId: Long, added: Int) {
        // Counted before trimming, so the total includes spans trimmed right after. For example, 5
        // spans migrated into an empty session with a request limit of 3 add 5 to the total and 2
        // to the dropped count.
        metaDataCacheHandler.addToCustomSpansTotalCount(sessionId.toString(), added)

        val deletedFromSession = cacheHandler.trimToSessionLimit(sessionId, configProvider.getRequestLimit())
        if (deletedFromSession > 0) {
            val msg = "Trimmed $deletedFromSession custom spans from session $sessionId"
            metaDataCacheHandler.addToCustomSpansDroppedCount(sessionId.toString(), deletedFromSession)
            logger.d(msg)
        }

        // The store limit is applied after the session limit, across every session.
        val deletedFromStore = cacheHandler.trimToStoreLimit(configProvider.getStoreLimit())
        if (deletedFromStore > 0) {
            logger.d("Trimmed $deletedFromStore custom spans from store")
        }
    }
}
