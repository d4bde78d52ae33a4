/*
 * Turns a vitals map into a JSON string, keeping only keys listed in `WebViewVitalsMetrics.KEYS`.
 * A null map, or one with no known keys, gives null.
 */
package ai.belmetor.apm.webview.webview_trace.model

import ai.belmetor.library.map.Mapper
import org.json.JSONObject

internal class VitalsJsonMapper : Mapper<Map<String, Double>?, String?> {

    override fun map(from: Map<String, Double>?): String? {
        val metrics = from?.filterValidEntries()?.takeIf { it.isNotEmpty() }
            ?: return null

        return JSONObject().apply {
            // `toLong` truncates microsecond values, so 1500.9 gives 1500. `JSONObject.put` with
            // null omits the key.
            put("lcp_mus", metrics["lcp_mus"]?.toLong())
            put("cls", metrics["cls"])
            put("fid_mus", metrics["fid_mus"]?.toLong())
        }.toString()
    }

    private fun Map<String, Double>.filterValidEntries(): Map<String, Double> {
        return filter { (key, _) -> WebViewVitalsMetrics.KEYS.contains(key) }
    }

    companion object {
        @JvmStatic
        fun create(): Mapper<Map<String, Double>?, String?> = VitalsJsonMapper()
    }
}
