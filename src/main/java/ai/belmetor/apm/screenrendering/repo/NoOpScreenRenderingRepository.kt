package ai.belmetor.apm.screenrendering.repo

import android.view.Window

/**
 * Every call does nothing. The provider returns this below API 24 or when a dependency is
 * unavailable, so callers need no checks of their own.
 */
internal class NoOpScreenRenderingRepository : ScreenRenderingRepository {
    /** Intentionally empty — used when screen-rendering capture is unavailable. */
    override fun startCapture(
        keyIdentifier: String,
        window: Window,
        screenName: String,
        startTimeStamp: Long,
        startTimeInMicros: Long,
        uiTraceId: Long
    ) {
    }

    /** Intentionally empty. */
    override fun updateCapture(
        keyIdentifier: String, screenName : String, endTimeStamp: Long, endTimeInMicros: Long?) {
    }

    /** Intentionally empty. */
    override fun flushAll() {
    }

    /** Intentionally empty. */
    override fun discardCapture(keyIdentifier: String) {
    }

    /** Intentionally empty. */
    override fun stopCapture(keyIdentifier: String, endTimeStamp: Long, endTimeInMicros: Long?) {
    }

    /** Intentionally empty. */
    override fun stopAll() {
    }
}
