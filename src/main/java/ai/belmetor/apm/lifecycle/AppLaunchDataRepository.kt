package ai.belmetor.apm.lifecycle

import ai.belmetor.apm.model.AppLaunchStage
import ai.belmetor.apm.model.AppLaunchStageDetails

/**
 * The stage times of the current launch, and whether the app has marked its end.
 */
interface AppLaunchDataRepository {
    fun getAppLaunchStages(): Map<AppLaunchStage, AppLaunchStageDetails?>
    fun isEndAppLaunchCalled(): Boolean
}
