/*
 * Creates a network log and stamps it with the current session id and the connection's radio and
 * carrier details.
 */
package ai.belmetor.apm.networkinterception.v2.map

import ai.belmetor.apm.handler.session.SessionHandler
import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.apm.model.DefaultAPMNetworkLog
import ai.belmetor.apm.util.connection.ConnectionInfo
import ai.belmetor.library.factory.Factory

internal class APMNetworkLogFactory(private val sessionHandler: SessionHandler) : Factory<APMNetworkLog> {

    override fun create(): APMNetworkLog = createLog().apply {
        this.sessionId = sessionHandler.getCurrentSession()?.id
        this.radio = ConnectionInfo.getRadio()
        this.carrier = ConnectionInfo.getCarrier()
        // A null or blank session id, such as when no session is active, marks the call as run in
        // background.
        this.executedInBackground = sessionId.isNullOrBlank()
    }

    private fun createLog(): APMNetworkLog {
        return DefaultAPMNetworkLog()
    }
}
