/*
 * Holds the process-wide set of session observers. Because the set is copy-on-write, registering
 * the same observer twice keeps one entry, and notifyNewSession iterates a snapshot while others
 * register or unregister. Each observer is called in turn, and one that throws is logged without
 * stopping the rest.
 */
package ai.belmetor.apm.handler.session

import ai.belmetor.apm.logger.APMLogger
import ai.belmetor.library.model.common.Session
import java.util.concurrent.CopyOnWriteArraySet

object SessionObserverRegistry {
    private val observers = CopyOnWriteArraySet<SessionObserver>()

    @JvmStatic
    fun register(observer: SessionObserver) {
        observers += observer
    }

    @JvmStatic
    fun unregister(observer: SessionObserver) {
        observers -= observer
    }

    @JvmStatic
    fun notifyNewSession(runningSession: Session, previousSession: Session?) = observers.forEach {
        runCatching { it.onNewSessionStarted(runningSession, previousSession) }
            .onFailure { t -> APMLogger.logSDKError("A session observer failed on a new session", t) }
    }
}
