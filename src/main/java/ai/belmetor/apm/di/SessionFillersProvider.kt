/*
 * Supplies the seven session JSON mappers that fill a session's JSON: UI traces, compose spans,
 * app flow, custom spans, app launch, network logs and fragment spans. The array is created on
 * first invoke and then reused.
 */
package ai.belmetor.apm.di

import ai.belmetor.apm.appflow.di.AppFlowServiceProvider
import ai.belmetor.apm.compose.compose_spans.ComposeSpansServiceLocator
import ai.belmetor.apm.customspans.di.CustomSpansLocator
import ai.belmetor.apm.networking.mapping.sessions.SessionJsonMapper

internal class SessionFillersProvider : DependencyProvider<Array<SessionJsonMapper>> {
    // initialized under the service locator's lock
    private val lazySessionFillers =
        lazy(ApmServiceLocator.getSelfClass()) {
            // Unlike the other providers, this one filters no nulls, and the entries keep the
            // order written here in the returned array.
            arrayOf<SessionJsonMapper>(
                // ui traces filler
                ApmServiceLocator.createSessionMapper(),
                ComposeSpansServiceLocator.createSessionJsonMapper(),
                AppFlowServiceProvider.getSessionMapper(),
                CustomSpansLocator.createSessionMapper(),
                ApmServiceLocator.createAppLaunchMapper(),
                ApmServiceLocator.createNetworkLogMapper(),
                ApmServiceLocator.createFragmentSpanMapper(),
            )
        }

    private fun getSessionFillers(): Array<SessionJsonMapper> {
        return lazySessionFillers.value
    }

    override operator fun invoke(): Array<SessionJsonMapper> {
        return getSessionFillers()
    }
}
