/*
 * Turns a batch of cached sessions into a JSON body with a single "sessions" key and posts it
 * through the network manager to the sessions endpoint. If mapping or JSON building throws, the
 * error goes to the callbacks' onFailed and no request is sent.
 */
package ai.belmetor.apm.networking.handler

import ai.belmetor.apm.cache.model.SessionCacheModel
import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.networking.mapping.sessions.SessionsMapper
import ai.belmetor.library.networkv2.NetworkManager
import ai.belmetor.library.networkv2.RequestResponse
import ai.belmetor.library.networkv2.request.Request
import org.json.JSONObject

/** Uploads sessions to the sessions endpoint under the core's base URL, with the app token the core adds. */
class NetworkHandlerImpl @JvmOverloads constructor(
    private val mapper: () -> SessionsMapper = ApmServiceLocator::getSessionsMapper,
    private val networkManager: NetworkManager = ApmServiceLocator.createNetworkManager(),
) : NetworkHandler {
    /**
     * The mapper provider is invoked on each upload, so the mapper used is fetched anew each time.
     */
    override fun upload(sessions: List<SessionCacheModel>, callbacks: Request.Callbacks<RequestResponse, Throwable>) {
        val body = try {
            JSONObject().put("sessions", mapper().map(sessions)).toString()
        } catch (t: Throwable) {
            callbacks.onFailed(t)
            return
        }
        networkManager.doRequest(SESSIONS_ENDPOINT, "POST", body, callbacks)
    }

    companion object {
        /**
         * A path, not a full URL.
         */
        const val SESSIONS_ENDPOINT = "/api/sdk/v3/sessions"
    }
}
