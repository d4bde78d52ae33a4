/*
 * Declares synchronous sanitizing that returns the item or null.
 */
package ai.belmetor.apm.sanitization

interface Sanitizer<T> {

    fun sanitize(item: T): T?
}
