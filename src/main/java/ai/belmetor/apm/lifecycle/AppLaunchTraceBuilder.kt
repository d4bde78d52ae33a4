/*
 * Turns recorded app launch stages into one CacheRecord that describes a cold, warm or hot launch.
 * create reads the stage map from the repository and gives up when there is no activity-start
 * stage. Otherwise it picks a fill routine by the launch type string. Each fill routine sets the
 * record's timestamp and duration from a pair of stages, then replaces its attributes with a tag
 * map. The tag builders nest: warm tags extend hot tags, and cold tags extend warm tags.
 */
package ai.belmetor.apm.lifecycle

import ai.belmetor.apm.cache.model.CacheRecord
import ai.belmetor.apm.model.AppLaunchStage
import ai.belmetor.apm.model.AppLaunchStageDetails

internal class AppLaunchTraceBuilder : AppLaunchTraceFactory {

    /**
     * A cold launch is measured from the start of application creation to the end of activity
     * start, so its duration covers both stages.
     */
    private fun fillColdStartMetrics(
        cacheRecord: CacheRecord,
        stages: Map<AppLaunchStage, AppLaunchStageDetails?>,
        appLaunchDataRepository: AppLaunchDataRepository
    ) {
        applyStageTimes(cacheRecord, stages[AppLaunchStage.APP_CREATION], stages[AppLaunchStage.ACTIVITY_START])
        cacheRecord.attributes = buildColdStartTags(stages, appLaunchDataRepository)
    }

    private fun fillWarmStartMetrics(
        cacheRecord: CacheRecord,
        stages: Map<AppLaunchStage, AppLaunchStageDetails?>,
        appLaunchDataRepository: AppLaunchDataRepository
    ) {
        applyStageTimes(cacheRecord, stages[AppLaunchStage.ACTIVITY_CREATION], stages[AppLaunchStage.ACTIVITY_START])
        cacheRecord.attributes = buildWarmStartTags(stages, appLaunchDataRepository)
    }

    private fun fillHotStartMetrics(
        cacheRecord: CacheRecord,
        stages: Map<AppLaunchStage, AppLaunchStageDetails?>,
        appLaunchDataRepository: AppLaunchDataRepository
    ) {
        // A hot launch uses the activity-start stage as both ends, so the duration is that stage's
        // own length.
        val activityStartStageDetails = stages[AppLaunchStage.ACTIVITY_START]
        applyStageTimes(cacheRecord, activityStartStageDetails, activityStartStageDetails)
        cacheRecord.attributes = buildHotStartTags(stages, appLaunchDataRepository)
    }

    private fun buildHotStartTags(
        stages: Map<AppLaunchStage, AppLaunchStageDetails?>,
        appLaunchDataRepository: AppLaunchDataRepository
    ): MutableMap<String, String> {
        val tags = HashMap<String, String>()
        val activityOnStartDetails = stages[AppLaunchStage.ACTIVITY_START]
        // A missing stage is written as "0" rather than leaving out the key, so these two keys are
        // always present.
        tags[TAG_ACTIVITY_ON_START_MICRO_START_TIME] = (activityOnStartDetails?.stageStartTimeStampMicro ?: 0L).toString()
        tags[TAG_ACTIVITY_ON_START_MICRO_DURATION] = (activityOnStartDetails?.stageDurationMicro ?: 0L).toString()
        // The restart-duration key is added, always with the value "0", only when the repository
        // reports that the launch end was called; otherwise the key is absent.
        if (appLaunchDataRepository.isEndAppLaunchCalled()) {
            tags[TAG_END_ON_ACTIVITY_RESTART_DURATION] = "0"
        }
        return tags
    }

    private fun buildWarmStartTags(
        stages: Map<AppLaunchStage, AppLaunchStageDetails?>,
        appLaunchDataRepository: AppLaunchDataRepository
    ): MutableMap<String, String> {
        // Mutates the map returned for hot launches, so warm tags hold the activity-start keys,
        // the optional restart key and the activity-create keys.
        val tags = buildHotStartTags(stages, appLaunchDataRepository)
        val activityOnCreateDetails = stages[AppLaunchStage.ACTIVITY_CREATION]
        tags[TAG_ACTIVITY_ON_CREATE_MICRO_START_TIME] = (activityOnCreateDetails?.stageStartTimeStampMicro ?: 0L).toString()
        tags[TAG_ACTIVITY_ON_CREATE_MICRO_DURATION] = (activityOnCreateDetails?.stageDurationMicro ?: 0L).toString()
        return tags
    }

    private fun buildColdStartTags(
        stages: Map<AppLaunchStage, AppLaunchStageDetails?>,
        appLaunchDataRepository: AppLaunchDataRepository
    ): MutableMap<String, String> {
        // Cold tags add the application-create keys on top of the warm ones, giving at most seven
        // keys.
        val tags = buildWarmStartTags(stages, appLaunchDataRepository)
        val applicationOnCreateDetails = stages[AppLaunchStage.APP_CREATION]
        tags[TAG_APPLICATION_ON_CREATE_MICRO_START_TIME] = (applicationOnCreateDetails?.stageStartTimeStampMicro ?: 0L).toString()
        tags[TAG_APPLICATION_ON_CREATE_MICRO_DURATION] = (applicationOnCreateDetails?.stageDurationMicro ?: 0L).toString()
        return tags
    }

    private fun applyStageTimes(
        cacheRecord: CacheRecord,
        startStage: AppLaunchStageDetails?,
        endStage: AppLaunchStageDetails?
    ) {
        // If either stage is missing, timestamp and duration keep whatever CacheRecord starts
        // with, while the caller still sets attributes.
        if (startStage == null || endStage == null) {
            return
        }
        cacheRecord.timestamp = startStage.stageStartTimeStampMicro
        // The timestamp comes from the wall-clock start field, but the duration uses the separate
        // start and end time fields: for example, a start time of 1000 and an end time of 6500
        // give 5500 microseconds.
        cacheRecord.duration = endStage.stageEndTimeMicro - startStage.stageStartTimeMicro
    }

    override fun create(
        screenName: String,
        appLaunchType: String,
        appLaunchDataRepository: AppLaunchDataRepository
    ): CacheRecord? {
        val stages = appLaunchDataRepository.getAppLaunchStages().toMap()

        // Every launch type needs the activity-start stage, so without it no record is built.
        if (stages[AppLaunchStage.ACTIVITY_START] == null) return null

        val currentAppLaunchCacheRecord = CacheRecord()
        currentAppLaunchCacheRecord.label = screenName
        currentAppLaunchCacheRecord.name = appLaunchType

        // Any other type string matches no branch, so the returned record has only its label and
        // name set.
        when (appLaunchType) {
            "cold" -> fillColdStartMetrics(currentAppLaunchCacheRecord, stages, appLaunchDataRepository)
            "warm" -> fillWarmStartMetrics(currentAppLaunchCacheRecord, stages, appLaunchDataRepository)
            "hot" -> fillHotStartMetrics(currentAppLaunchCacheRecord, stages, appLaunchDataRepository)
        }
        return currentAppLaunchCacheRecord
    }

    companion object {
        private const val TAG_APPLICATION_ON_CREATE_MICRO_START_TIME = "ap_on_c_mus_st"
        private const val TAG_APPLICATION_ON_CREATE_MICRO_DURATION = "ap_on_c_mus"
        private const val TAG_ACTIVITY_ON_CREATE_MICRO_START_TIME = "ac_on_c_mus_st"
        private const val TAG_ACTIVITY_ON_CREATE_MICRO_DURATION = "ac_on_c_mus"
        private const val TAG_ACTIVITY_ON_START_MICRO_START_TIME = "ac_on_st_mus_st"
        private const val TAG_ACTIVITY_ON_START_MICRO_DURATION = "ac_on_st_mus"
        private const val TAG_END_ON_ACTIVITY_RESTART_DURATION = "eal_mus"
    }
}
