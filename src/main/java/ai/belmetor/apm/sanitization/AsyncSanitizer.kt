/*
 * Declares sanitizing an item, with the result delivered through a callback.
 */
package ai.belmetor.apm.sanitization

interface AsyncSanitizer<T> {

    fun sanitize(
        item: T,
        onComplete: OnCompleteCallback<T>,
    )
}
