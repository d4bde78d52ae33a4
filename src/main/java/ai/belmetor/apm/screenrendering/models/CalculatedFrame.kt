/*
 * Pairs a jank frame with two separate slow and frozen flags.
 */
package ai.belmetor.apm.screenrendering.models

internal data class CalculatedFrame(val jankFrame: JankFrame, val isSlow: Boolean, val isFrozen: Boolean)
