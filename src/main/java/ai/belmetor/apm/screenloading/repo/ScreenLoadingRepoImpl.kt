/*
 * Tracks per-screen loading metrics in a map keyed by screen name. Each entry pairs a metric
 * handler from the factory with the ui trace id it started under. Stage and capture calls look the
 * screen up by name and have no effect for names not tracked. endScreen and finishAllScreens pass
 * each screen's launch timing through the validator and write it to the cache with its stored
 * trace id before dropping the entry. removeAllScreens drops entries without writing anything.
 */
package ai.belmetor.apm.screenloading.repo

import ai.belmetor.apm.cache.handler.uitrace.UiTraceCacheHandler
import ai.belmetor.apm.cache.model.LaunchTiming
import ai.belmetor.apm.handler.uitrace.uiloading.UiLoadingMetricHandler
import ai.belmetor.apm.handler.uitrace.uiloading.UiLoadingMetricHandler.Companion.STAGE_FINAL
import ai.belmetor.apm.model.EventTimeMetricCapture
import ai.belmetor.apm.sanitization.SanitizationValidator
import ai.belmetor.library.factory.Factory
import ai.belmetor.library.util.collections.LimitedLinkedHashmap

internal class ScreenLoadingRepoImpl(
    private val uiLoadingMetricHandlerFactory: Factory<UiLoadingMetricHandler>,
    private val screenLoadingCacheHandler: UiTraceCacheHandler,
    private val nativeScreenLoadingStagesValidator: SanitizationValidator<LaunchTiming>,
) : ScreenLoadingRepository {
    private val screens = LimitedLinkedHashmap<String, ScreenLoadingWrapper>(5)

    /**
     * Stores a new wrapper unconditionally under the name, so a screen already tracked gets a
     * fresh metric handler and trace id.
     */
    override fun createScreen(
        screenName: String,
        uiTraceId: Long,
    ) {
        screens[screenName] =
            ScreenLoadingWrapper(
                uiLoadingMetricHandlerFactory.create(),
                uiTraceId,
            )
    }

    override fun ensureScreen(
        screenName: String,
        uiTraceId: Long,
    ) {
        // Only creates an entry when none exists, so an existing screen keeps its collected stages
        // and original trace id.
        if (screens[screenName] == null) {
            createScreen(screenName, uiTraceId)
        }
    }

    override fun endScreen(screenName: String) {
        // A tracked screen is cached before removal. For an unknown name nothing is cached and the
        // remove has no effect.
        screens[screenName]?.let(::loadCachedDuration)
        screens.remove(screenName)
    }

    override fun finishAllScreens() {
        // Every tracked screen is offered to the cache before the whole map is cleared.
        screens.entries.forEach { loadCachedDuration(it.value) }
        screens.clear()
    }

    override fun removeAllScreens() {
        screens.clear()
    }

    override fun addStageMetric(
        screenName: String,
        timeMetric: EventTimeMetricCapture,
        stage: Int,
    ) {
        screens[screenName]
            ?.uiLoadingMetricHandler
            ?.addStage(stage, timeMetric)
    }

    override fun addFinalStage(
        screenName: String,
        timeMetric: EventTimeMetricCapture,
    ) {
        // Returns early when the screen is not tracked, so no stage check is made.
        val metricHandler =
            screens[screenName]?.uiLoadingMetricHandler ?: return
        // The final stage is only recorded when the handler allows it
        if (metricHandler.isStageEnabled(STAGE_FINAL)) {
            metricHandler.addStage(STAGE_FINAL, timeMetric)
        }
    }

    override fun tryAddCapture(
        screenName: String,
        timeMetric: EventTimeMetricCapture,
    ): Boolean {
        val metricHandler =
            screens[screenName]?.uiLoadingMetricHandler ?: return false
        // true only means the screen was found and the capture was handed to its handler; an
        // unknown name gives false.
        metricHandler.addCapture(timeMetric)
        return true
    }

    /**
     * Writes nothing and returns null when the handler has no launch timing or the validator
     * rejects it. Otherwise it returns the value from insertScreenLoadingRow, using the trace id
     * stored with the screen.
     */
    private fun loadCachedDuration(screenHolder: ScreenLoadingWrapper): Long? {
        val launchTiming =
            screenHolder.uiLoadingMetricHandler
                .launchTiming
                ?.takeIf(nativeScreenLoadingStagesValidator::validate)
        return launchTiming?.let {
            screenLoadingCacheHandler.insertScreenLoadingRow(it, screenHolder.uiTraceId)
        }
    }
}
