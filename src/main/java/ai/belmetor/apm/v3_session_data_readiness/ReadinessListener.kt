package ai.belmetor.apm.v3_session_data_readiness

/** Hears the core's readiness questions and marks the entries of the sessions whose data is ready. */
interface ReadinessListener : ReadinessChecker {
    fun onReadinessChanged(readiness: Map<String, ReadinessEntry>)
}
