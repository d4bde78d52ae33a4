package ai.belmetor.apm.compose.external_compose

import ai.belmetor.apm.compose.compose_spans.configuration.ComposeSpanConfig

/**
 * Adapter that bridges [ComposeSpanConfig] to ExternalComposeConfigurationProvider.
 */
class ComposeSpansConfigurationAdapter(
    private val composeSpansConfigurationProvider: ComposeSpanConfig,
) : ExternalComposeConfigurationProvider {

    /**
     * Custom-layout tracking follows the app's switch, read on every access rather than
     * cached.
     */
    override val composeCustomLayoutEnabled: Boolean
        get() = composeSpansConfigurationProvider.isSdkEnabled
}
