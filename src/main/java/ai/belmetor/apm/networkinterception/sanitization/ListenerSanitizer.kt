/*
 * Maps each captured log to a snapshot, passes it to a user listener, and writes the listener's
 * edits back into the same log.
 */
package ai.belmetor.apm.networkinterception.sanitization

import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.apm.networkinterception.map.applySnapshot
import ai.belmetor.apm.sanitization.Sanitizer
import ai.belmetor.library.logging.listeners.networklogs.NetworkLogListener
import ai.belmetor.library.logging.listeners.networklogs.NetworkLogSnapshot
import ai.belmetor.library.map.Mapper

internal class ListenerSanitizer(
    private val networkLogListener: NetworkLogListener,
    private val mapper: Mapper<APMNetworkLog, NetworkLogSnapshot>,
    private val logger: InternalApmLogger,
) : Sanitizer<APMNetworkLog> {
    /**
     * Yields null when the listener returns no snapshot or when the applied snapshot leaves the
     * URL null. Otherwise it yields the same log instance, now changed.
     */
    override fun sanitize(item: APMNetworkLog): APMNetworkLog? =
        networkLogListener.onNetworkLogCaptured(mapper.map(item))?.let {
            // applySnapshot mutates the item and sets modified before the URL check runs, so a
            // rejected log has already had its url and headers overwritten.
            item.applySnapshot(it).takeIf { it.url != null }.also {
                if (it == null) {
                    logger.e("Removing URL property from the network request is not allowed. Please contact support for more information.")
                }
            }
        }
}
