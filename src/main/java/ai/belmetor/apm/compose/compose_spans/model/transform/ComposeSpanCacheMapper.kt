/*
 * Builds a ComposeSpanEntity from a ComposeSpanRecord and returns null when the record is not valid. The
 * record's capture array supplies two things: timestamp pairs that become the three phase objects,
 * serialized into the span's spans text, and the first-to-last micro span used as a screen's
 * duration. Start and duration are filled only for screen spans; other spans get 0.
 */
package ai.belmetor.apm.compose.compose_spans.model.transform

import ai.belmetor.apm.compose.compose_spans.model.ComposeSpanEntity
import ai.belmetor.apm.compose.compose_spans.model.ComposeSpanRecord
import ai.belmetor.apm.model.EventTimeMetricCapture
import ai.belmetor.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

internal class ComposeSpanCacheMapper : Mapper<ComposeSpanRecord, ComposeSpanEntity?> {

    /**
     * From the first to the last captured phase. For example, first 1000 and last 4500 give 3500.
     */
    private fun Array<EventTimeMetricCapture?>.getMicroTimeSpan(): Long {
        val end = lastOrNull { it != null }?.microTime ?: 0L
        val start = firstOrNull { it != null }?.microTime ?: 0L
        return end - start
    }

    /**
     * Reads fixed slot pairs 0–1, 2–3 and 4–5, so the array needs at least six entries or indexing
     * throws. A phase with a missing capture is left out, so the result may hold zero to three
     * phases.
     */
    private fun Array<EventTimeMetricCapture?>.toPhasesJsonArray(): JSONArray {
        val phases = JSONArray()

        phaseToJson(
            name = "composition",
            captures = this,
            startIndex = 0,
            endIndex = 1
        )?.let {
            phases.put(it)
        }

        phaseToJson(
            name = "measuringAndLayout",
            captures = this,
            startIndex = 2,
            endIndex = 3
        )?.let {
            phases.put(it)
        }

        phaseToJson(
            name = "rendering",
            captures = this,
            startIndex = 4,
            endIndex = 5
        )?.let {
            phases.put(it)
        }

        return phases
    }

    private fun phaseToJson(
        captures: Array<EventTimeMetricCapture?>,
        name: String,
        startIndex: Int,
        endIndex: Int
    ): JSONObject? {
        // Either null end of the pair drops this phase instead of failing the span.
        val start = captures[startIndex] ?: return null
        val end = captures[endIndex] ?: return null
        return JSONObject().apply {
            put("n", name)
            put("st", start.timeStampMicro)
            // The start comes from the micro timestamp, but the duration comes from the nanoTime
            // difference. For example, 2,500,000 ns gives 2500 µs.
            put("dmus", TimeUnit.NANOSECONDS.toMicros(end.nanoTime - start.nanoTime))
        }
    }

    fun toComposeSpan(from: ComposeSpanRecord): ComposeSpanEntity? {
        if (!from.isValid()) {
            return null
        }

        val name = from.name
        val spans = from.captures().toPhasesJsonArray()
        val isScreen = from.isScreen()
        // Non-screen spans keep these timing fields at 0. ComposeSpanSessionEntryMapper writes them only
        // for screen spans anyway.
        val startTimestamp = if (isScreen) from.startTimestampMicros() else 0L
        val duration = if (isScreen) from.captures().getMicroTimeSpan() else 0L

        return ComposeSpanEntity(
            composableName = name,
            spans = spans.toString(),
            showAsScreen = isScreen,
            startTimestampMicros = startTimestamp,
            durationMicros = duration,
        )
    }

    override fun map(from: ComposeSpanRecord): ComposeSpanEntity? = toComposeSpan(from)
}
