/*
 * Starts the module with every feature on and runs one app flow through the facade. It then reads
 * three tables to check the flow, its attribute and its link to the APM session.
 */
package ai.belmetor.apm.jobs

import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.model.TimedValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppFlowJobTest {
    @Test
    fun `a flow started, given an attribute and ended is stored with it under the APM session`() {
        ApmHost.start()
        val session = ApmServiceLocator.getSessionHandler().currentSessionId!!
        val facade = ApmServiceLocator.getBelmetorLogger()

        facade.addAppFlowEvent(TimedValue("Checkout"))
        // The Triple carries the flow name, the attribute key and its value, matching how the
        // attribute row is checked below.
        facade.updateAppFlowEvent(TimedValue(Triple("Checkout", "step", "pay")))
        facade.removeAppFlowEvent(TimedValue("Checkout"))

        // The test waits on end_time because the flow row can be read before it is ended.
        ApmHost.await { ApmHost.rows("apm_app_flows").any { it["end_time"] != null } }
        val flow = ApmHost.rows("apm_app_flows").single()
        assertEquals("Checkout", flow["name"])
        assertEquals(session, flow["session_id"])
        assertNotNull(flow["end_time"])
        val attribute = ApmHost.rows("apm_app_flow_attributes").single()
        assertEquals(listOf(flow["id"], "step", "pay"), listOf(attribute["flow_id"], attribute["attribute_key"], attribute["attribute_value"]))
        // One link row ties the flow id to the APM session id.
        assertEquals(listOf(mapOf("flow_id" to flow["id"], "session_id" to session)), ApmHost.rows("apm_app_flow_sessions"))
    }
}
