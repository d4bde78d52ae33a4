/*
 * Runs the sync handler from ApmServiceLocator against a loopback BackendStandIn and checks which
 * sessions each request carried. Four sessions each get one fragment span row, and the limit is
 * two fragments per request. The backend is then switched to 429 answers and back. sent() decodes
 * every received body into the ids of its "sessions" array, in arrival order.
 */
package ai.belmetor.apm.sync

import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.backend.BackendStandIn
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import ai.belmetor.library.networkv2.NetworkManager
import android.content.ContentValues
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncControllerImplTest {
    private val backend = BackendStandIn().start()

    @After
    fun stop() {
        backend.stop()
        System.clearProperty(NetworkManager.BASE_URL_PROPERTY)
    }

    /** The ids of the sessions of each request the backend received, in order. */
    private fun sent() = backend.received.map { r ->
        JSONObject(r.body).getJSONArray("sessions").let { a -> List(a.length()) { a.getJSONObject(it).getString("id") } }
    }

    @Test
    fun sendsChunksWithinLimitsWaitsWhileRateLimitedAndNeverResends() {
        val app = RuntimeEnvironment.getApplication()
        DatabaseManager.init(app)
        ApmServiceLocator.setContext(app)
        // Points the network layer at the loopback backend before any sync is attempted.
        System.setProperty(NetworkManager.BASE_URL_PROPERTY, backend.baseUrl)
        val settings = ApmServiceLocator.getCoreConfiguration()
        settings.setFragmentsRequestLimit(2) // fragments per request
        val sessions = ApmServiceLocator.getSessionHandler()
        // Starting session i makes the previous one the ended session, so after the loop sessions
        // 1 to 3 have ended and session 4 is current.
        val ids = (1..4).map { i ->
            sessions.startSession("sync-core-$i")
            sessions.currentSessionId!!.also { id ->
                DatabaseManager.getInstance().openDatabase().insert("apm_fragment_spans", null, ContentValues().apply {
                    put("name", "f"); put("start_time", 1L); put("duration", 1L); put("session_id", id)
                })
            }
        }
        val sync = ApmServiceLocator.getSyncHandler()

        sync.syncIfNeeded(true)
        // Two fragments fit in a request; the running session waits for its end.
        assertEquals(listOf(ids.subList(0, 2), ids.subList(2, 3)), sent())

        // Starting session 5 ends session 4, making it the only unsent ended session.
        sessions.startSession("sync-core-5")
        // From here the backend answers 429 with a 60 second retry period.
        backend.setRateLimit(60)
        sync.syncIfNeeded(true)
        sync.syncIfNeeded(true)
        // Rate limited: one refused request, then nothing until the period is over.
        assertEquals(3, backend.received.size)

        // Both sides are reset: the backend stops answering 429, and the rate-limited state in
        // settings is cleared, so the next call may send again.
        backend.setRateLimit(-1)
        settings.setRateLimited(false)
        sync.syncIfNeeded(true)
        sync.syncIfNeeded(true)
        // Trace: [1,2] and [3] from the first sync, then [4] refused with 429, then [4] accepted.
        // The last call sends nothing more.
        assertEquals(listOf(ids.subList(0, 2), ids.subList(2, 3), ids.subList(3, 4), ids.subList(3, 4)), sent())
    }
}
