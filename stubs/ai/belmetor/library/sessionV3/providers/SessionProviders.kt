// Stands in for the core SDK: what features answer the core about V3 sessions.
package ai.belmetor.library.sessionV3.providers

/** Answers, per session id, whether the feature's data of that session is ready. */
interface FeatureSessionLazyDataProvider {
    fun isDataReady(sessionIds: List<String>): Map<String, Any>
}

/** A feature's part of V3 sessions. */
interface FeatureSessionDataController {
    /** The feature's data of each given session that has some, by session id. */
    fun getSessionsData(sessionIds: List<String>): Map<String, Any>
}
