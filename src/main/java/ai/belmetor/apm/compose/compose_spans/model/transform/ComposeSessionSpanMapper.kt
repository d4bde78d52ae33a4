/*
 * Turns a list of compose spans into a JSON array for sending. spansToJsonArray maps each span
 * through the session entry mapper. Spans with no stage data are dropped. The whole call runs
 * inside runCatching, so any failure gives null rather than a partial array.
 */
package ai.belmetor.apm.compose.compose_spans.model.transform

import ai.belmetor.apm.compose.compose_spans.model.ComposeSpanEntity
import ai.belmetor.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject

internal class ComposeSessionSpanMapper(
    private val composeSessionEntryMapper: Mapper<ComposeSpanEntity, JSONObject?>
) : Mapper<List<ComposeSpanEntity>?, JSONArray?> {

    fun spansToJsonArray(
        spans: List<ComposeSpanEntity>?
    ): JSONArray? = runCatching {
        // Null or empty input returns null, not an empty array.
        spans?.takeIf {
            it.isNotEmpty()
        }?.run {
            JSONArray(
                mapNotNull {
                    composeSessionEntryMapper.map(it)
                }
            )
        }
    }.getOrNull()

    override fun map(from: List<ComposeSpanEntity>?): JSONArray? = spansToJsonArray(from)
}
