/*
 * Builds SessionHandlerImpl over a real database and over settings whose preferences supplier
 * returns null. It then starts core sessions and checks the APM sessions and observer calls that
 * follow. The observer goes into a shared registry, so the finally block removes it to keep other
 * tests from receiving calls.
 */
package ai.belmetor.apm.handler.session

import ai.belmetor.apm.cache.handler.session.SessionCacheManager
import ai.belmetor.apm.configuration.ApmSettingsImpl
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import ai.belmetor.library.internal.utils.stability.handler.exception.ExceptionHandler
import ai.belmetor.library.model.common.Session
import ai.belmetor.library.util.LimitConstraintApplier

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionHandlerImplTest {
    /**
     * Each notification records the new session paired with the previous one, which is null for
     * the first.
     */
    private val heard = mutableListOf<Pair<Session, Session?>>()
    private val observer = object : SessionObserver {
        override fun onNewSessionStarted(runningSession: Session, session: Session?) {
            heard += runningSession to session
        }
    }

    @Test
    fun newCoreSessionOpensNewApmSessionAndTellsObservers() {
        DatabaseManager.init(RuntimeEnvironment.getApplication())
        // The same settings object fills two parameters of the handler.
        val settings = ApmSettingsImpl(LimitConstraintApplier(), null) { null }
        val logger = InternalApmLogger(settings)
        val handler: SessionHandler = SessionHandlerImpl(settings, settings, SessionCacheManager(ExceptionHandler(), logger), ExceptionHandler(), logger)
        SessionObserverRegistry.register(observer)
        try {
            handler.startSession("core-1")
            val first = handler.currentSession!!
            // Repeating core-1 is expected to open no new session, so heard ends with two entries,
            // not three.
            handler.startSession("core-1")
            handler.startSession("core-2")
            val second = handler.currentSession!!

            assertNotEquals(first.id, second.id)
            assertEquals(listOf<Pair<Session, Session?>>(first to null, second to first), heard)
            assertEquals("core-2", handler.currentCoreSession!!.id)
            // Maps a core session id back to the APM session started under it.
            assertEquals(first.id, handler.findSessionId("core-1"))
            // The ended session is offered for sync, the running one is not.
            assertEquals(first.id, handler.getNextEndedSession("-1")!!.id)
            // Asking for the next ended session after first's id finds none.
            assertNull(handler.getNextEndedSession(first.id))
        } finally {
            SessionObserverRegistry.unregister(observer)
        }
    }
}
