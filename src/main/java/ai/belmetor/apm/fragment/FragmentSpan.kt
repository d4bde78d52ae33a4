package ai.belmetor.apm.fragment

/** One fragment's lifecycle from its attach to its resume; times in µs (start on the wall clock). */
data class FragmentSpan(
    val name: String,
    val startTimeMicro: Long,
    val durationMicro: Long,
    val sessionId: String?,
    val events: List<FragmentSpanEvent> = emptyList(),
    val id: Long = 0,
)

/** One lifecycle callback of a fragment span, lasting until the next one. */
data class FragmentSpanEvent(val name: String, val startTimeMicro: Long, val durationMicro: Long)
