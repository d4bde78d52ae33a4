/*
 * Uploads a list of cached sessions; success or failure arrives through the given request
 * callbacks.
 */
package ai.belmetor.apm.networking.handler

import ai.belmetor.apm.cache.model.SessionCacheModel
import ai.belmetor.library.networkv2.RequestResponse
import ai.belmetor.library.networkv2.request.Request

interface SessionsUploader {
    fun upload(sessions: List<SessionCacheModel>, callbacks: Request.Callbacks<RequestResponse, Throwable>)
}
