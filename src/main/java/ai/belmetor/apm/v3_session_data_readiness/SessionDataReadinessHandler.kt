package ai.belmetor.apm.v3_session_data_readiness

/** Where readiness listeners register; they are held weakly. */
interface SessionDataReadinessHandler {
    fun addHandler(handler: ReadinessListener)
    fun removeHandler(handler: ReadinessListener)
}
