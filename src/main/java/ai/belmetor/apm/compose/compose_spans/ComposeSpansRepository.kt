/*
 * Declares one entry point that receives each compose event.
 */
package ai.belmetor.apm.compose.compose_spans

import ai.belmetor.apm.compose.compose_spans.model.ComposeEvent

interface ComposeSpansRepository {
    fun onEvent(event: ComposeEvent)
}
