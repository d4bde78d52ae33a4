/*
 * Turns a list of compose spans into a JSON array for sending. spansToJsonArray reads the details
 * flag once per call and maps each span through spanToJson. Spans with no stage data are dropped.
 * For screen spans only, timing fields are added when details are enabled. The whole call runs
 * inside runCatching, so any failure gives null rather than a partial array.
 */
package ai.belmetor.apm.compose.compose_spans.model.transform

import ai.belmetor.apm.compose.compose_spans.configuration.ComposeSpansConfiguration
import ai.belmetor.apm.compose.compose_spans.model.ComposeSpan
import ai.belmetor.apm.di.ConfigurationProvider
import ai.belmetor.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject

internal class ComposeSpanListMapper(
    private val configurationProvider: ConfigurationProvider<ComposeSpansConfiguration?>
) : Mapper<List<ComposeSpan>?, JSONArray?> {

    private fun spanToJson(
        span: ComposeSpan,
        withDetails: Boolean
    ): JSONObject? {
        // The span's spans field holds stage JSON as text, so null or empty text means there is no
        // stage to report.
        if (span.spans.isNullOrEmpty()) {
            return null
        }

        return JSONObject().apply {
            put("n", span.name)
            if (withDetails) {
                // putSpanDetails writes nothing for non-screen spans, so with details on, a
                // non-screen span still carries only "n" and "stgs".
                putSpanDetails(span, this)
                if (span.isScreen) {
                    put("sr_dmus", span.srDurationMicros)
                }
            }
            put(
                "stgs",
                JSONArray(span.spans)
            )
        }
    }

    private fun putSpanDetails(
        span: ComposeSpan,
        jsonObject: JSONObject?
    ) = jsonObject?.takeIf { span.isScreen }?.apply {
        put("isl", span.isScreen)
        put("st", span.startTimestampMicros)
        put("dmus", span.durationMicros)
    }

    fun spansToJsonArray(
        spans: List<ComposeSpan>?
    ): JSONArray? = runCatching {
        // A missing configuration counts as details disabled.
        val withDetails = configurationProvider.invoke()?.isSpanDetailsEnabled ?: false
        // Null or empty input returns null, not an empty array.
        spans?.takeIf {
            it.isNotEmpty()
        }?.run {
            JSONArray(
                mapNotNull {
                    spanToJson(
                        span = it,
                        withDetails = withDetails
                    )
                }
            )
        }
    }.getOrNull()

    override fun map(from: List<ComposeSpan>?): JSONArray? = spansToJsonArray(from)
}
