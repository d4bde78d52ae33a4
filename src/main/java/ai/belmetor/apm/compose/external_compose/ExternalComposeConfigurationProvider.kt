package ai.belmetor.apm.compose.external_compose

/**
 * What the external compose instrumentation asks of APM.
 */
interface ExternalComposeConfigurationProvider {
    val composeCustomLayoutEnabled: Boolean
}
