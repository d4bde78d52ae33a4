package ai.belmetor.apm.appflow.usecases

import ai.belmetor.apm.appflow.configuration.AppFlowConfiguration
import ai.belmetor.apm.appflow.handler.AppFlowHandler
import ai.belmetor.apm.v3_session_data_readiness.ReadinessListener
import ai.belmetor.apm.v3_session_data_readiness.SessionDataReadinessHandler
import ai.belmetor.library.model.common.Session

/**
 * A new APM session (new, previous): the running flows join the new session, then the previous
 * session's flows are counted and trimmed to the request and store limits. The readiness listener
 * is (re)registered so the core's readiness questions reach it.
 */
class SessionUseCase(
    private val flowHandler: AppFlowHandler,
    private val configuration: AppFlowConfiguration,
    private val listener: ReadinessListener?,
    private val readiness: SessionDataReadinessHandler,
) : AppFlowUseCase {
    override fun invoke(param: Any?): Boolean? {
        val sessions = param as? Pair<*, *> ?: return null
        val newSessionId = (sessions.first as? Session)?.id ?: return null
        listener?.let(readiness::addHandler)
        if (!configuration.enabled) return null
        flowHandler.startSession(newSessionId)
        return flowHandler.changeSession(newSessionId, (sessions.second as? Session)?.id)
    }
}
