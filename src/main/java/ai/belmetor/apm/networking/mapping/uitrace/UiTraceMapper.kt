/*
 * Turns a list of UI traces into one JSON array.
 */
package ai.belmetor.apm.networking.mapping.uitrace

import ai.belmetor.apm.cache.model.ScreenLoadingCacheModel
import org.json.JSONArray

interface UiTraceMapper {
    fun map(traces: List<ScreenLoadingCacheModel>): JSONArray
}
