/*
 * Strips chosen query parameters from a log's URL, but only when the URL's host matches one of the
 * given domains, ignoring case. The log is changed in place and returned. Parse failures are
 * reported as non-fatal and leave the log as it was.
 */
package ai.belmetor.apm.networkinterception.sanitization

import ai.belmetor.apm.model.APMNetworkLog
import ai.belmetor.apm.sanitization.Sanitizer
import ai.belmetor.library.diagnostics.IBGDiagnostics
import android.net.Uri

internal class UrlQuerySanitizer(
    private val instabugDomains: Set<String>,
    private val sanitizationQueries: Set<String>,
) : Sanitizer<APMNetworkLog> {
    // Rebuilds the query, dropping parameters whose names match sanitizationQueries (case-insensitive).
    private fun Uri.sanitize(): Uri {
        // Kept parameters are re-appended with all their values: "?a=1&a=2&token=x" with "token"
        // sanitized becomes "?a=1&a=2".
        val newUrl = this.buildUpon().clearQuery()
        // The names are lowercased once per call, so each parameter name is compared without
        // regard to case.
        val lowerCaseSanitizationQueries = sanitizationQueries.map { it.lowercase() }
        this.queryParameterNames
            .asSequence()
            .filterNot { lowerCaseSanitizationQueries.contains(it.lowercase()) }.forEach {
                this.getQueryParameters(it).forEach { value -> newUrl.appendQueryParameter(it, value) }
            }
        return newUrl.build()
    }

    /**
     * A relative URL has a null host, and equals on a null receiver returns false for a non-null
     * domain, so such URLs are never rewritten.
     */
    private fun Uri.isInstabugHost(): Boolean = instabugDomains.any { this.host.equals(it, true) }

    override fun sanitize(item: APMNetworkLog): APMNetworkLog =
        try {
            // A null url skips parsing entirely and returns the item unchanged.
            item.url?.let {
                item.apply {
                    val uri = Uri.parse(it)
                    if (uri.isInstabugHost()) {
                        url = uri.sanitize().toString()
                    }
                }
            } ?: item
        } catch (e: Exception) {
            // Exceptions from parsing or rebuilding the URI are caught here and the original item
            // is returned, so they do not reach the caller.
            IBGDiagnostics.reportNonFatal(e, "failed to parse string to uri: " + item.url)
            item
        }
}
