package ai.belmetor.apm.networkinterception.sanitization

import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.apm.networkinterception.repository.NetworkLogStore
import ai.belmetor.apm.sanitization.Sanitizer
import ai.belmetor.library.factory.Factory
import ai.belmetor.library.logging.listeners.networklogs.NetworkLogSnapshot
import ai.belmetor.library.map.Mapper

internal class SanitizerFactory(
    private val mapper: Mapper<APMNetworkLog, NetworkLogSnapshot>?,
    private val apmConfigurationProvider: ApmSettings,
    private val networkInterceptionRepo: NetworkLogStore,
    private val logger: InternalApmLogger,
) : Factory<Sanitizer<APMNetworkLog>?> {
    override fun create(): Sanitizer<APMNetworkLog>? = createSanitizer()

    /**
     * Returns null when no listener is available, when network logs are disabled, or when no
     * mapper was supplied. The repository offers no listener while an async sanitizer is set.
     */
    fun createSanitizer(): Sanitizer<APMNetworkLog>? {
        val listener = networkInterceptionRepo.getNetworkLogListener() ?: return null
        return if (!apmConfigurationProvider.isNetworkEnabled) {
            null
        } else {
            mapper?.let {
                ListenerSanitizer(listener, it, logger)
            }
        }
    }
}
