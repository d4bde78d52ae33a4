package ai.belmetor.apm.appflow.validate

import ai.belmetor.apm.sanitization.Sanitizer

/** Gives an attribute's flow name the name sanitizer and trims its key and value. */
class AttributeSanitizer(
    private val sanitizer: Sanitizer<String>,
) : Sanitizer<Triple<String?, String?, String?>> {
    override fun sanitize(item: Triple<String?, String?, String?>) =
        Triple(item.first?.let(sanitizer::sanitize), item.second?.trim(), item.third?.trim())
}
