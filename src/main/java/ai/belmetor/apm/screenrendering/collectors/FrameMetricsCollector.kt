/*
 * Fans out per-frame rendering metrics from Android windows to any number of FrameDataListener
 * subscribers. addListener registers a subscriber and, for a window's first one, posts a single
 * platform frame-metrics listener to the main thread. removeListener drops subscribers and
 * detaches that platform listener once the window has none left. Each platform callback runs
 * FrameMetricsDispatchTask, which snapshots the window's subscribers, computes one CalculatedFrame
 * and hands it to each subscriber in turn. Both maps are guarded by the collector's own monitor,
 * which addListener, removeListener and the dispatch task all lock.
 */
package ai.belmetor.apm.screenrendering.collectors

import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.screenrendering.calculator.FrameMetricsCalculator
import ai.belmetor.apm.screenrendering.di.ScreenRenderingHandlerProvider
import ai.belmetor.apm.screenrendering.listeners.FrameDataListener
import ai.belmetor.apm.screenrendering.models.CalculatedFrame
import ai.belmetor.apm.util.ApmLogHelper
import ai.belmetor.library.util.threading.PoolProvider
import ai.belmetor.library.util.threading.defensiveLog
import ai.belmetor.library.util.threading.reportOOM
import android.os.Handler
import android.view.FrameMetrics
import android.view.Window
import java.util.WeakHashMap

internal class FrameMetricsCollector(private val apmLogger: InternalApmLogger, private val frameCalculator: FrameMetricsCalculator) {
    /**
     * Keyed weakly, so an entry vanishes once its Window is garbage collected. Holds at most one
     * platform listener per window, which is used both to prevent a second attachment and to find
     * the instance to detach.
     */
    private val systemListeners = WeakHashMap<Window, Window.OnFrameMetricsAvailableListener>()
    /**
     * The dispatch task reads this map to decide whether a frame is still wanted; a window missing
     * here makes it return without computing anything.
     */
    private val belmetorListeners = WeakHashMap<Window, MutableSet<FrameDataListener>>()

    /**
     * Resolved on every access, so each attachment uses whatever handler the provider returns at
     * that moment.
     */
    private val handler: Handler
        get() = ScreenRenderingHandlerProvider.getHandler()

    private fun attachFrameListener(window: Window) {
        val errorMessage = "error while starting screen rendering collection"
        runCatching {
            // Because runCatching is inline, this return leaves attachFrameListener itself; a
            // later subscriber on the same window reuses the existing platform listener.
            if (systemListeners.containsKey(window)) {
                return
            }
            val frameMetricsAvailableListener = Window.OnFrameMetricsAvailableListener { w, frameMetrics, _ ->
                FrameMetricsDispatchTask(this, w, frameMetrics).run()
            }
            // Attachment happens later on the main thread, but the map entry below is written now,
            // so a repeated call made before the post runs still sees the window as attached.
            PoolProvider.postMainThreadTask {
                attachListener(window, frameMetricsAvailableListener)
            }

            systemListeners[window] = frameMetricsAvailableListener
        }.onFailure {
            ApmLogHelper.logError(apmLogger, errorMessage, it)
        }
    }

    private fun attachListener(window: Window, frameListener: Window.OnFrameMetricsAvailableListener) {
        val errorMessage = "error while attaching frameMetricsAvailableListener to the window"
        runCatching {
            window.addOnFrameMetricsAvailableListener(frameListener, handler)
        }.onFailure {
            ApmLogHelper.logError(apmLogger, errorMessage, it)
        }
    }

    private fun detachListener(window: Window, frameListener: Window.OnFrameMetricsAvailableListener) {
        val errorMessage = "error while removing OnFrameMetricsAvailableListener from window"
        runCatching {
            window.removeOnFrameMetricsAvailableListener(frameListener)
        }.onFailure {
            ApmLogHelper.logError(apmLogger, errorMessage, it)
        }
    }

    fun addListener(window: Window, listener: FrameDataListener) {
        synchronized(this) {
            attachFrameListener(window)
            // linkedSetOf delivers frames in registration order and ignores a listener that is
            // added twice.
            val listeners = belmetorListeners.getOrPut(window) { linkedSetOf() }
            listeners.add(listener)
        }
    }

    fun removeListener(window: Window, listener: FrameDataListener) {
        synchronized(this) {
            val errorMessage = "error while stopping screen rendering collection"
            runCatching {
                // An unknown window leaves nothing to do; this return exits removeListener, not
                // just the lambda.
                val listeners = belmetorListeners[window] ?: return
                listeners.remove(listener)
                // Teardown happens only on the last removal. Detach is posted to the main thread
                // while both entries are removed at once, so a frame dispatched in between finds
                // no subscribers and skips its work.
                if (listeners.isEmpty()) {
                    val systemListener = systemListeners[window] ?: return
                    PoolProvider.postMainThreadTask {
                        detachListener(window, systemListener)
                    }
                    belmetorListeners.remove(window)
                    systemListeners.remove(window)
                }
            }.onFailure {
                ApmLogHelper.logError(apmLogger, errorMessage, it)
            }
        }
    }

    internal class FrameMetricsDispatchTask(
        private val collector: FrameMetricsCollector,
        private val window: Window,
        private val metrics: FrameMetrics
    ) : Runnable {
        override fun run() {
            try {
                // Spare executing the task if in the mean time, before the task get executed, the listener has been removed
                val listeners = synchronized(collector) {
                    collector.belmetorListeners[window]?.toSet() ?: return
                }
                // Computed once per frame and shared by every subscriber.
                val currentFrame = collector.frameCalculator.calculateFrameRendering(window, metrics)
                listeners.forEach {
                    // Each subscriber is wrapped separately, so one that throws does not stop
                    // delivery to the rest.
                    FrameListenerNotifyTask(it, currentFrame).run()
                }
            } catch (throwable: Throwable) {
                defensiveLog(throwable)
                // Errors are logged and swallowed so the platform callback never throws;
                // out-of-memory errors are reported as well.
                if (throwable is OutOfMemoryError) {
                    reportOOM(throwable)
                }
            }
        }
    }

    internal class FrameListenerNotifyTask(
        private val listener: FrameDataListener,
        private val frame: CalculatedFrame
    ) : Runnable {
        override fun run() {
            try {
                listener.onFrameData(frame)
            } catch (throwable: Throwable) {
                defensiveLog(throwable)
                if (throwable is OutOfMemoryError) {
                    reportOOM(throwable)
                }
            }
        }
    }
}
