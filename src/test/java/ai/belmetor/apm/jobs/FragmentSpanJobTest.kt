/*
 * Shows an activity that adds a platform fragment while the fragment-span switch is on, then
 * checks that the single stored span names that fragment's class under the current session. The
 * deprecation warnings of android.app.Fragment are suppressed for the file.
 */
@file:Suppress("DEPRECATION")

package ai.belmetor.apm.jobs

import ai.belmetor.apm.di.ApmServiceLocator
import android.app.Activity
import android.app.Fragment
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FragmentSpanJobTest {
    class ShownFragment : Fragment()

    class HostActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // commitNow attaches the fragment inside onCreate, so it is in place before setup()
            // returns.
            fragmentManager.beginTransaction().add(android.R.id.content, ShownFragment()).commitNow()
        }
    }

    @Test
    fun fragmentShownWithTheSwitchOnGivesASpanUnderTheSession() {
        ApmHost.start()
        val session = ApmHost.rows("apm_sessions").single()["id"]
        // Switched on before the activity is built.
        ApmServiceLocator.getBelmetorLogger().setFragmentSpansEnabled(true)
        Robolectric.buildActivity(HostActivity::class.java).setup()
        ApmHost.await { ApmHost.rows("apm_fragment_spans").isNotEmpty() }

        val span = ApmHost.rows("apm_fragment_spans").single()
        assertEquals(ShownFragment::class.java.name, span["name"])
        assertEquals(session, span["session_id"])
    }
}
