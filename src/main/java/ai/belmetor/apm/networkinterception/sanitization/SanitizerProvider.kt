package ai.belmetor.apm.networkinterception.sanitization

import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.apm.sanitization.CompositeSanitizer
import ai.belmetor.apm.sanitization.Sanitizer
import ai.belmetor.library.factory.ParameterizedFactory

internal class SanitizerProvider(
    private val instabugRequestSanitizerFactory: SanitizerConfiguration,
    private val userDefinedSanitizerFactory: SanitizerFactory,
) : ParameterizedFactory<Sanitizer<APMNetworkLog>?, Int> {
    override fun create(parameter: Int): Sanitizer<APMNetworkLog>? = getSanitizer(parameter)

    /**
     * Always returns a composite, which may hold nothing. The domain query sanitizer is added,
     * before the listener sanitizer, only when parameter is 2.
     */
    fun getSanitizer(parameter: Int): Sanitizer<APMNetworkLog> =
        CompositeSanitizer<APMNetworkLog>().also {
            if (parameter == 2) it.addSanitizer(instabugRequestSanitizerFactory.createSanitizer())
            it.addSanitizer(userDefinedSanitizerFactory.createSanitizer())
        }
}
