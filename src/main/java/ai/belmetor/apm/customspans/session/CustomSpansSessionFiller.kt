/*
 * Writes a session's custom span data into its JSON as one nested object, and only for sessions
 * that have layout bounds with a positive content width. If the model's spans are still null, the
 * optional cache updater is asked to load them first. Then a remaining-content count, a content
 * inset and the mapped span list are each added, but only when they are positive or non-null.
 */
package ai.belmetor.apm.customspans.session

import ai.belmetor.apm.cache.model.SessionCacheModel
import ai.belmetor.apm.customspans.mapper.SpanMapper
import ai.belmetor.apm.logger.APMLogger
import ai.belmetor.apm.networking.mapping.sessions.SessionCacheUpdater
import ai.belmetor.apm.networking.mapping.sessions.SessionJsonMapper
import org.json.JSONException
import org.json.JSONObject

internal class CustomSpansSessionFiller(
    private val mapper: SpanMapper,
    private val spansLoader: SessionCacheUpdater?,
) : SessionJsonMapper {

    override fun map(
        model: SessionCacheModel,
        sessionJsonObject: JSONObject,
    ) {
        // A JSONException from any put is logged and swallowed, and the container is attached only
        // as the last step, so the session object never gets a half-filled container.
        try {
            val layoutBounds = model.layoutBounds ?: return
            if (layoutBounds.contentWidth <= 0) return

            // Spans not loaded into the model yet are read from the store first.
            if (model.customSpans == null) spansLoader?.updateSession(model.id, model)
            val container = JSONObject()
            val customSpans = model.customSpans
            val totalCount = customSpans?.size ?: 0
            // With 5 spans, the key is added only if remainingContent(5) is above zero. A null
            // span list counts as 0.
            layoutBounds.remainingContent(totalCount).takeIf { it > 0 }?.let {
                container.put("dcsl", it)
            }

            layoutBounds.contentInset.takeIf { it > 0 }?.let {
                container.put("dcrl", it)
            }

            mapper.mapSpans(customSpans)?.let {
                container.put("csl", it)
            }

            // An empty container is dropped, so a session with nothing to report gets no key at
            // all.
            if (container.length() <= 0) return

            sessionJsonObject.put("css", container)
        } catch (ex: JSONException) {
            APMLogger.e("Error mapping custom spans")
        }
    }
}
