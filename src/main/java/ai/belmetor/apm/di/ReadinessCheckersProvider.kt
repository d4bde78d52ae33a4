/*
 * Supplies the session data readiness checkers as an array that is built once on first invoke and
 * returned again on each later call.
 */
package ai.belmetor.apm.di

import ai.belmetor.apm.appflow.di.AppFlowServiceProvider
import ai.belmetor.apm.v3_session_data_readiness.ReadinessChecker

internal class ReadinessCheckersProvider : DependencyProvider<Array<ReadinessChecker>> {
    private val lazyReadinessCheckers =
        lazy {
            // A null from the app flow provider leaves the array empty instead of holding a null.
            listOfNotNull<ReadinessChecker>(
                AppFlowServiceProvider.getSessionDataReadiness(),
            ).toTypedArray()
        }

    private fun getReadinessCheckers(): Array<ReadinessChecker> {
        return lazyReadinessCheckers.value
    }

    override operator fun invoke(): Array<ReadinessChecker> {
        return getReadinessCheckers()
    }
}
