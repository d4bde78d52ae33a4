package ai.belmetor.apm.customspans.model

/**
 * A running custom span handed to app code; [end] records it once.
 */
interface CustomSpan {
    fun end()
}
