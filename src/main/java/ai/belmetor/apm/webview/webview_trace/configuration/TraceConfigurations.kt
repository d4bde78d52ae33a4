package ai.belmetor.apm.webview.webview_trace.configuration

/**
 * Web view trace configuration; [enabled] says whether web views are traced.
 */
interface TraceConfigurations {
    val enabled: Boolean
}
