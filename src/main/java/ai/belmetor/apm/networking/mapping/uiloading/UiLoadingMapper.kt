/*
 * Turns one screen loading timing into its JSON object for "sl".
 */
package ai.belmetor.apm.networking.mapping.uiloading

import ai.belmetor.apm.cache.model.LaunchTiming
import org.json.JSONObject

interface UiLoadingMapper {
    fun toJson(timing: LaunchTiming): JSONObject
}
