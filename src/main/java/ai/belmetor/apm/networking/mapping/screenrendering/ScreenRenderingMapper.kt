/*
 * Turns a cached screen rendering into the JSON that UI traces put under "sr".
 */
package ai.belmetor.apm.networking.mapping.screenrendering

import ai.belmetor.apm.screenrendering.models.ScreenRenderingCacheModel
import org.json.JSONObject

internal interface ScreenRenderingMapper {
    fun toJson(model: ScreenRenderingCacheModel): JSONObject
}
