package ai.belmetor.apm.networkinterception.sanitization

import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.apm.sanitization.CompositeSanitizer
import ai.belmetor.apm.sanitization.Sanitizer
import ai.belmetor.library.factory.ParameterizedFactory

internal class SanitizerProvider(
    private val instabugRequestSanitizerFactory: SanitizerConfiguration,
    private val userDefinedSanitizerFactory: SanitizerFactory,
) : ParameterizedFactory<Sanitizer<APMNetworkLog>?, Int> {
    override fun create(type: Int): Sanitizer<APMNetworkLog>? = getSanitizer(type)

    /**
     * Always returns a composite, which may hold nothing. The domain query sanitizer is added,
     * before the listener sanitizer, only when type is 2.
     */
    fun getSanitizer(type: Int): Sanitizer<APMNetworkLog> =
        CompositeSanitizer<APMNetworkLog>().also {
            if (type == 2) it.addSanitizer(instabugRequestSanitizerFactory.createSanitizer())
            it.addSanitizer(userDefinedSanitizerFactory.createSanitizer())
        }
}
