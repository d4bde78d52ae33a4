package ai.belmetor.apm.compose.compose_spans.model

/**
 * A closed compose span as stored; [spans] is the JSON text of its phases.
 */
data class ComposeSpanEntity(
    val composableName: String,
    val spans: String,
    val showAsScreen: Boolean,
    val startTimestampMicros: Long,
    val durationMicros: Long,
)
