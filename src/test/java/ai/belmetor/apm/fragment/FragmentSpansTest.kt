/*
 * Runs a platform Fragment through a Robolectric activity with the fragment collector started,
 * then again after it is stopped. It checks that exactly one span was stored for the current
 * session. The executor runs each task on the calling thread, so the span is written before setup
 * returns and no polling is needed.
 */
package ai.belmetor.apm.fragment

import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.di.FragmentDependencyProvider
import ai.belmetor.library.internal.storage.cache.db.DatabaseManager
import android.app.Activity
import android.app.Fragment
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class FragmentSpansTest {
    class ShownFragment : Fragment()

    @Suppress("DEPRECATION")
    class HostActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // commitNow adds the fragment synchronously inside onCreate, so the fragment's
            // lifecycle runs while the activity is set up.
            fragmentManager.beginTransaction().add(android.R.id.content, ShownFragment()).commitNow()
        }
    }

    @Test
    fun `a fragment's lifecycle becomes one span of the current session`() {
        val app = RuntimeEnvironment.getApplication()
        ApmServiceLocator.setContext(app)
        DatabaseManager.init(app)
        val settings = ApmServiceLocator.getCoreConfiguration()
        // Both the APM pair and the fragment-span pair are switched on before the collector
        // starts.
        listOf(settings::setApmFeatureAvailable, settings::setApmSdkEnabled, settings::setFragmentSpansFeatureEnabled,
            settings::setFragmentSpansSdkEnabled).forEach { it(true) }
        val sessions = ApmServiceLocator.getSessionHandler()
        // A core session id. The span is later looked up by the handler's current session id.
        sessions.startSession("core-fragment")
        val provider = FragmentDependencyProvider()
        val collector = FragmentCollectorImpl(settings, FragmentCallbackImpl(provider, sessions), provider, Executor(Runnable::run),
            ApmServiceLocator.getInternalLogger())

        collector.start()
        Robolectric.buildActivity(HostActivity::class.java).setup()
        // The second activity runs after stop, so single() also checks that the stopped collector
        // recorded nothing more.
        collector.stop()
        Robolectric.buildActivity(HostActivity::class.java).setup()

        val span = provider()!!.getFragments(sessions.currentSessionId).single()
        assertEquals(ShownFragment::class.java.name, span.name)
        // Events are expected in lifecycle order, from pre-attach to resume.
        assertEquals("onFragmentPreAttached", span.events.first().name)
        assertEquals("onFragmentResumed", span.events.last().name)
    }
}
