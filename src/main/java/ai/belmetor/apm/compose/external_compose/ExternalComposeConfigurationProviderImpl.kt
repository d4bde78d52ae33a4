/*
 * Exposes the custom-layout flag from a compose spans configuration and reads it on every access
 * without caching.
 */
package ai.belmetor.apm.compose.external_compose

import ai.belmetor.apm.compose.compose_spans.configuration.ComposeSpansConfiguration

internal class ExternalComposeConfigurationProviderImpl(
    private val composeSpansConfigurationProvider: ComposeSpansConfiguration
) : ExternalComposeConfigurationProvider {

    override val composeCustomLayoutEnabled: Boolean
        get() = composeSpansConfigurationProvider.isCustomLayoutEnabled
}
