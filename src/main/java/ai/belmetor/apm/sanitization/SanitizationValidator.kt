package ai.belmetor.apm.sanitization

/**
 * Answers whether an item or a call may proceed; implementations log why not.
 */
fun interface SanitizationValidator<T> {
    fun validate(item: T): Boolean
}

typealias ValidatorRule<T> = SanitizationValidator<T>
