/*
 * Returns null for a null value; otherwise returns a new instance that shares the same time
 * capture.
 */
package ai.belmetor.apm.model

fun TimedValue.withNonNullValue(): TimedValue? {
    return value?.let {
        TimedValue(it, timeCapture)
    }
}
