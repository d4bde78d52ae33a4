/*
 * Gives a point's distance from the origin as a fraction of the screen diagonal: divides the
 * squared lengths, then takes the square root. For example, (300, 400) on a 600x800 screen gives
 * 250000 / 1000000 = 0.25, and its root is 0.5.
 */
package ai.belmetor.apm.util

import android.util.DisplayMetrics
import kotlin.math.pow
import kotlin.math.sqrt

internal fun getScreenDistance(
    x: Double,
    y: Double,
    screenDisplayMetrics: DisplayMetrics,
): Double = distanceRatio(x, y, screenDisplayMetrics.widthPixels.toDouble(), screenDisplayMetrics.heightPixels.toDouble())

internal fun distanceRatio(
    x1: Double,
    y1: Double,
    x2: Double,
    y2: Double,
): Double = sqrt(squaredDistanceRatio(x1, y1, x2, y2))

internal fun squaredDistanceRatio(
    x1: Double,
    y1: Double,
    x2: Double,
    y2: Double,
): Double {
    val inputSquared = squaredLength(x1, y1)
    val diagonalSquared = squaredLength(x2, y2)
    return inputSquared / diagonalSquared
}

internal fun squaredLength(
    x: Double,
    y: Double,
): Double = x.pow(2) + y.pow(2)
