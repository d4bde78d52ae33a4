/*
 * Supplies the session cache updaters from the compose spans and app flow locators as an array.
 * The array is built lazily once and shared by every later invoke.
 */
package ai.belmetor.apm.di

import ai.belmetor.apm.appflow.di.AppFlowServiceProvider
import ai.belmetor.apm.compose.compose_spans.ComposeSpansServiceLocator
import ai.belmetor.apm.networking.mapping.sessions.SessionCacheUpdater

internal class SessionDescriptorsProvider : DependencyProvider<Array<SessionCacheUpdater>> {
    private val lazySessionDescriptors =
        lazy {
            // Null results are filtered out, so the array has zero, one or two entries.
            listOfNotNull(
                // compose spans
                ComposeSpansServiceLocator.createSessionCacheUpdater(),
                AppFlowServiceProvider.getSessionMapping(),
            ).toTypedArray()
        }

    private fun getSessionDescriptors(): Array<SessionCacheUpdater> {
        return lazySessionDescriptors.value
    }

    override operator fun invoke(): Array<SessionCacheUpdater> {
        return getSessionDescriptors()
    }
}
