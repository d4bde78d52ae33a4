package ai.belmetor.apm.webview.webview_trace.util

/** Removes the private parts of a web view url before it is stored. */
internal fun interface WebViewUrlSanitizer {
    operator fun invoke(url: String?): String?
}

/** Drops the query, the fragment and the credentials of the url. */
internal class WebViewUrlSanitizerImpl : WebViewUrlSanitizer {
    override fun invoke(url: String?): String? =
        url?.substringBefore('#')?.substringBefore('?')?.replace(CREDENTIALS, "://")

    private companion object {
        val CREDENTIALS = Regex("://[^/@]*@")
    }
}
