package ai.belmetor.apm.appflow.model

/**
 * One app flow row. The first seven fields are what a start writes; the rest are read back from
 * the cache. A flow runs while it has neither an end time nor an end reason ([value]).
 */
data class FlowModel(
    val name: String,
    val timeStampInMicroSecond: Long,
    val monotonicTime: Long,
    val appLaunchId: String,
    val coreSessionId: String?,
    val sessionId: String?,
    val shouldLog: Boolean,
    val id: Long = 0,
    val endTimeInMicroSecond: Long? = null,
    val value: Int? = null,
    val state: Int = STATE_FOREGROUND,
    val attributes: Map<String, String> = emptyMap(),
) {
    companion object {
        const val STATE_FOREGROUND = 0
        const val STATE_BACKGROUND = 1

        /** End reasons: started again under the same name, or left open through a long background stay. */
        const val END_ABANDONED = 1
        const val END_IDLE = 2
    }
}
