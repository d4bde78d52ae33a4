package ai.belmetor.apm.v3_session_data_readiness

/** One session's answer to the core: not ready until a listener marks it. */
class ReadinessEntry {
    @Volatile
    private var ready = false

    fun markReady() {
        ready = true
    }

    fun toResult(): Any = ready
}
