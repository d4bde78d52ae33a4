/*
 * Adds a trimming summary under the "ts" key of a session's JSON, working from the layout bounds
 * (as SessionCacheTrimmer sets them) and the flows the model kept. map skips the session when
 * bounds are absent or the limit check fails; otherwise it splits the dropped count into
 * request-limit and SDK-limit parts and attaches the mapped flows, writing "ts" even when the
 * object ends up empty.
 */
package ai.belmetor.apm.appflow

import ai.belmetor.apm.cache.model.LayoutBounds
import ai.belmetor.apm.cache.model.SessionCacheModel
import ai.belmetor.apm.networking.mapping.sessions.SessionJsonMapper
import ai.belmetor.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject

internal class AppFlowSessionJsonMapper(
    private val appFlowMapper: Mapper<List<*>?, JSONArray?>,
) : SessionJsonMapper {

    companion object {
        private const val CHANGE_LIMITATION_KEY = "ts"
        private const val SPANS_DROPPED_BY_SDK_LIMITATION = "dcsl"
        private const val SPANS_DROPPED_BY_REQUEST_LIMITATION = "dcrl"
        private const val SPANS_TRIMMED_BY_LIMITATION = "tl"
    }

    /**
     * False when there are no bounds; otherwise true once the kept flow count (null read as 0)
     * plus gapTop is positive, so zero flows with gapTop 0 add no "ts" key.
     */
    private fun LayoutBounds?.isWithinLimit(sessionSpansSize: Int?) = this?.let {
        (sessionSpansSize ?: 0) + it.gapTop > 0
    } ?: false

    override fun map(
        model: SessionCacheModel,
        sessionJsonObject: JSONObject,
    ) {
        model.layoutBounds
            ?.apply {
                if (!isWithinLimit(model.appFlows?.size)) return@apply

                // Example: gapTop 250, gapBottom 50 and 200 kept flows give remainingSpans 50, so
                // 50 goes under dcrl and the SDK part 50 - 50 = 0 is left out; a gapTop of 0
                // leaves both counts null.
                val remainingSpans = gapTop?.takeIf {
                    it > 0
                }?.minus(model.appFlows?.size ?: 0)?.takeIf { it > 0 }

                val spansDroppedByRequestLimitation = remainingSpans?.takeIf { it >= gapBottom }
                    ?.run { gapBottom }

                val spansDroppedBySdkLimitation = spansDroppedByRequestLimitation?.let {
                    remainingSpans?.minus(it)
                }

                val changeLimitation = JSONObject()
                    .apply {
                        spansDroppedBySdkLimitation?.takeIf {
                            it > 0
                        }?.let { put(SPANS_DROPPED_BY_SDK_LIMITATION, it) }

                        spansDroppedByRequestLimitation?.takeIf {
                            it > 0
                        }?.let { put(SPANS_DROPPED_BY_REQUEST_LIMITATION, it) }

                        appFlowMapper.map(model.appFlows)?.takeIf { it.length() > 0 }?.let {
                            put(SPANS_TRIMMED_BY_LIMITATION, it)
                        }
                    }

                sessionJsonObject.put(CHANGE_LIMITATION_KEY, changeLimitation)
            }
    }
}
