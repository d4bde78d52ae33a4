package ai.belmetor.apm.screenrendering.listeners

import ai.belmetor.apm.screenrendering.models.CalculatedFrame

/**
 * Receives each frame calculated for a window it listens to.
 */
internal fun interface FrameDataListener {
    fun onFrameData(frame: CalculatedFrame)
}
