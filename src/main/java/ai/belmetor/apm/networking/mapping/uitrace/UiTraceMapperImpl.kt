/*
 * Builds the JSON array of UI traces, one object per trace, and hands screen loadings, screen
 * rendering and web views to the injected mappers.
 */
package ai.belmetor.apm.networking.mapping.uitrace

import ai.belmetor.apm.cache.model.ScreenLoadingCacheModel
import ai.belmetor.apm.networking.mapping.screenrendering.ScreenRenderingMapper
import ai.belmetor.apm.networking.mapping.uiloading.UiLoadingMapper
import ai.belmetor.apm.webview.webview_trace.model.WebViewCacheModel
import ai.belmetor.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject

/**
 * The "uil" list: one object per UI trace with its screen loadings ("sl"), screen rendering
 * ("sr") and web views ("wv"); absent parts are left out.
 */
internal class UiTraceMapperImpl(
    private val uiLoadingMapper: UiLoadingMapper,
    private val screenRenderingMapper: ScreenRenderingMapper,
    private val webViewMapper: Mapper<List<WebViewCacheModel>, JSONArray>,
) : UiTraceMapper {

    /**
     * Order is kept; an empty list gives an empty array.
     */
    override fun map(traces: List<ScreenLoadingCacheModel>): JSONArray =
        JSONArray().apply { traces.forEach { put(toJson(it)) } }

    private fun toJson(trace: ScreenLoadingCacheModel) = JSONObject().apply {
        put("id", trace.id)
        put("n", trace.screenName)
        put("t", trace.screenTitle)
        put("st", trace.timeStampMicro)
        put("dmus", trace.duration)
        put("bl", trace.batteryLevel)
        put("psm", trace.isPowerSaveMode)
        put("o", trace.screenOrientation)
        put("rr", trace.frameCount)
        // A refreshRate of -1 leaves out "mrr"; any other value, 0 included, is written.
        if (trace.refreshRate != -1) put("mrr", trace.refreshRate)
        put("lpm", trace.lowPowerMode)
        // An empty loadings list writes no "sl"; otherwise each loading is mapped in order.
        trace.uiLoadings.takeIf { it.isNotEmpty() }
            ?.let { loadings -> put("sl", JSONArray(loadings.map(uiLoadingMapper::toJson))) }
        trace.screenRendering?.let { put("sr", screenRenderingMapper.toJson(it)) }
        // A null or empty list is treated the same; otherwise the whole list goes through the web
        // view mapper in one call, giving one array.
        trace.webViews?.takeIf { it.isNotEmpty() }?.let { put("wv", webViewMapper.map(it)) }
    }
}
