/*
 * Builds the upload array for a session's flows, skipping any list item that is not a FlowModel; a
 * null list gives null.
 */
package ai.belmetor.apm.appflow.map

import ai.belmetor.apm.appflow.model.FlowModel
import ai.belmetor.library.map.Mapper
import org.json.JSONArray
import org.json.JSONObject

/** A session's flows to their upload JSON. */
class FlowMapper : Mapper<List<*>?, JSONArray?> {
    override fun map(from: List<*>?): JSONArray? = from?.filterIsInstance<FlowModel>()?.let { flows ->
        JSONArray().apply {
            flows.forEach { flow ->
                put(
                    JSONObject().apply {
                        put("n", flow.name)
                        put("st", flow.timeStampInMicroSecond)
                        // Duration in microseconds: start 1000000 and end 1250000 give dmus
                        // 250000; running flows have no dmus.
                        flow.endTimeInMicroSecond?.let { put("dmus", it - flow.timeStampInMicroSecond) }
                        flow.value?.let { put("er", it) }
                        // Only background flows carry the key; foreground flows omit it.
                        if (flow.state == FlowModel.STATE_BACKGROUND) put("bg", true)
                        if (flow.attributes.isNotEmpty()) put("att", JSONObject(flow.attributes))
                    },
                )
            }
        }
    }
}
