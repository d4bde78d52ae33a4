// Stands in for the core SDK: applies the core's limit constraints (none here: identity).
package ai.belmetor.library.util

class LimitConstraintApplier {
    fun applyConstraints(limit: Int): Int = limit
}
