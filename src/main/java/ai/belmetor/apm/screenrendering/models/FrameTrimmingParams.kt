package ai.belmetor.apm.screenrendering.models

import ai.belmetor.library.model.common.Session

/**
 * Inputs for trimming stored frames. The callbacks receive total/frozen counts and dropped
 * slow/frozen counts.
 */
data class FrameTrimmingParams(
    val session: Session,
    val isFrozen: Boolean,
    val addedCount: Int,
    val requestLimit: Long,
    val storeLimit: Long,
    val onTotalFramesCount: (total: Int, frozen: Int) -> Unit,
    val onDroppedFramesCount: (droppedSlow: Int, dropFrozen: Int) -> Unit,
)
