/*
 * Cache row for one jank frame, tied to its screen rendering by `screenRenderingId`.
 */
package ai.belmetor.apm.screenrendering.models

internal data class JankFrameCacheModel(
    val id: Long = 0,
    val screenRenderingId: Long,
    val startTime: Long,
    val duration: Long,
)
