/*
 * Starts the host, lets Robolectric show an activity, and checks the single app-launch row it
 * produces: type "cold", the activity class as label, the current session, the three stage keys
 * and the timing fields. endAppLaunch is called only once that row exists. The test then waits for
 * "eal_mus" to appear in the same row's attributes, so the end mark updates the stored launch
 * instead of adding a second one.
 */
package ai.belmetor.apm.jobs

import ai.belmetor.apm.di.ApmServiceLocator
import android.app.Activity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLaunchJobTest {
    @Test
    fun coldLaunchIsStoredWithItsStagesAndEndMarkAndASwitchedOffTypeIsNot() {
        ApmHost.start()
        val session = ApmHost.rows("apm_sessions").single()["id"]
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        ApmHost.await { ApmHost.rows("apm_app_launches").isNotEmpty() }
        ApmServiceLocator.getBelmetorLogger().endAppLaunch()
        ApmHost.await { "eal_mus" in ApmHost.rows("apm_app_launches").single()["attributes"]!! }

        val launch = ApmHost.rows("apm_app_launches").single()
        assertEquals("cold", launch["name"])
        assertEquals(Activity::class.java.name, launch["label"])
        assertEquals(session, launch["session_id"])
        val stages = JSONObject(launch["attributes"]!!)
        for (key in listOf("ap_on_c_mus_st", "ac_on_c_mus_st", "ac_on_st_mus_st")) assertTrue(key, stages.getLong(key) > 0)
        assertEquals(stages.getString("ap_on_c_mus_st"), launch["timestamp"])
        // The range check means the duration is at least 1 and below the stored timestamp; a
        // timestamp of 5000000 allows any duration from 1 through 4999999.
        assertTrue(launch["duration"]!!.toLong() in 1 until launch["timestamp"]!!.toLong())

        // Warm launches switched off: the next launch, with no activity left, is not stored.
        ApmServiceLocator.getBelmetorLogger().setWarmAppLaunch(false)
        first.pause().stop().destroy()
        Robolectric.buildActivity(Activity::class.java).setup()
        ApmHost.await { true }
        assertEquals(1, ApmHost.rows("apm_app_launches").size)
    }
}
