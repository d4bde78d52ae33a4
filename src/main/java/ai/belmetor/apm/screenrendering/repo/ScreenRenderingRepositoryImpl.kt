/*
 * Tracks one frame-rendering capture per key. Starting a capture holds the window by weak
 * reference together with its UI trace id and start times, hands the wrapper to the aggregator and
 * stores it in a map. Updating stops collection but keeps the entry. Stopping removes the entry
 * first. Discarding removes it and passes it to the save listener. flushAll and stopAll end every
 * capture at one shared current time, and flushAll also clears the map and cached rendering data.
 */
package ai.belmetor.apm.screenrendering.repo

import ai.belmetor.apm.cache.handler.session.SessionMetaDataCacheHandler
import ai.belmetor.apm.model.EventTimeMetricCapture
import ai.belmetor.apm.screenrendering.cache.ScreenRenderingCache
import ai.belmetor.apm.screenrendering.cache.ScreenRenderingCacheListener
import ai.belmetor.apm.screenrendering.handlers.ScreenRenderingAggregator
import ai.belmetor.apm.screenrendering.models.BelmetorAggregatedFrameData
import ai.belmetor.apm.screenrendering.models.ScreenRenderingWrapper
import android.view.Window
import java.lang.ref.WeakReference

internal class ScreenRenderingRepositoryImpl (private val aggregator: ScreenRenderingAggregator,
                                              private val sessionMetaDataCacheHandler: SessionMetaDataCacheHandler,
                                              private val screenRenderingCacheHandler: ScreenRenderingCache,
                                              private val  saveStrategy: ScreenRenderingCacheListener
): ScreenRenderingRepository{
    /**
     * LinkedHashMap keeps insertion order, so flushAll and stopAll visit captures in the order
     * they were started.
     */
    private val screenRenderingCaptures = LinkedHashMap<String, ScreenRenderingWrapper>()

    override fun startCapture(
        keyIdentifier: String,
        window: Window, screenName: String , startTimeStamp: Long,
        startTimeInMicros: Long, uiTraceId : Long
    ): Unit {
        // A repeated start for the same key is ignored, so the first capture's window and start
        // time are kept.
        if(screenRenderingCaptures[keyIdentifier] != null) return
        val data =  BelmetorAggregatedFrameData(
            startTimeStamp = startTimeStamp,
            startTimeInMicros = startTimeInMicros,
        )
        ScreenRenderingWrapper(window = WeakReference(window), uiTraceId = uiTraceId, aggregatedData = data).also {
            aggregator.startCollection(it)
            screenRenderingCaptures[keyIdentifier] = it
        }
    }

    override fun updateCapture(keyIdentifier: String,screenName: String,  endTimeStamp: Long, endTimeInMicros: Long?) {
        val capture = screenRenderingCaptures[keyIdentifier] ?: return
        aggregator.stopCollection(capture, endTimeStamp, endTimeInMicros)
    }

    override fun flushAll() {
        // The timestamp is read once and shared, so every capture flushed here ends at the same
        // instant.
        val timeMetrics = EventTimeMetricCapture()
        screenRenderingCaptures.forEach { (_, capture) ->
            aggregator.stopCollection(capture, timeMetrics.timeStampMicro, timeMetrics.microTime)
        }
        // Collection for every capture is stopped before the map and the cache are cleared. The
        // session counters are left alone: they also hold the other features' counts.
        screenRenderingCaptures.clear()
        screenRenderingCacheHandler.deleteAllScreenRendering()

    }


    override fun discardCapture(keyIdentifier: String) {
        // An unknown key returns before the listener is called, and the aggregator is not called
        // here at all.
        saveStrategy.save(screenRenderingCaptures.remove(keyIdentifier)?:return)
    }

    override fun stopCapture(keyIdentifier: String, endTimeStamp : Long, endTimeInMicros: Long?)  {
        // The entry is removed before stopping, so a second stop for the same key returns early.
        val capture = screenRenderingCaptures.remove(keyIdentifier) ?: return
        aggregator.stopCollection(capture, endTimeStamp, endTimeInMicros)
    }


    override fun stopAll() {
        val timeMetrics = EventTimeMetricCapture()
        // Keys are copied into a list first so entries can be removed from the map during the
        // loop.
        screenRenderingCaptures.keys.toList().forEach { key ->
            val capture = screenRenderingCaptures.remove(key) ?: return@forEach
            // runCatching keeps one failing stop from ending the loop, and that capture is already
            // out of the map.
            runCatching {
                aggregator.stopCollection(capture, timeMetrics.timeStampMicro, timeMetrics.microTime)
            }
        }

    }

}
