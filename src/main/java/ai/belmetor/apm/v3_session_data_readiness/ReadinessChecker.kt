package ai.belmetor.apm.v3_session_data_readiness

/** A feature that can say whether its session data has been made ready at least once. */
interface ReadinessChecker {
    fun isReady(): Boolean
}
