package ai.belmetor.apm.webview.webview_trace.model

/** The vitals keys a trace stores: CLS, and FID and LCP in microseconds. */
internal object WebViewVitalsMetrics {
    val KEYS: Collection<String> = setOf("cls", "fid_mus", "lcp_mus")
}
