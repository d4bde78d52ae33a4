package ai.belmetor.apm.screenrendering.models

import ai.belmetor.library.model.common.Session

/**
 * Inputs for trimming stored frames of one kind. The callbacks add to the session's total and
 * dropped counters of that kind.
 */
data class FrameTrimmingParams(
    val session: Session,
    val frozen: Boolean,
    val insertedFrames: Int,
    val requestLimit: Long,
    val storeLimit: Long,
    val onTotalFramesCount: (sessionId: String, count: Int) -> Unit,
    val onDroppedFramesCount: (sessionId: String, count: Int) -> Unit,
)
