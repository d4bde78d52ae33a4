package ai.belmetor.apm.v3_session_data_readiness

/** A feature manager seen as a readiness checker. */
interface SessionDataReadinessContract : ReadinessChecker
