package ai.belmetor.apm.lifecycle

import ai.belmetor.apm.cache.model.CacheRecord

/**
 * Turns the stages of one launch into its record; null when the activity start was not recorded.
 */
interface AppLaunchTraceFactory {
    fun create(screenName: String, appLaunchType: String, appLaunchDataRepository: AppLaunchDataRepository): CacheRecord?
}
