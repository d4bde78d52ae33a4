/*
 * Ties custom spans to the plugin lifecycle and to core events. Start and stop clear the span
 * manager. A features-fetched event passes the response's apm object to a configuration parser,
 * and a started V3 session notifies the manager. Attach, detach, background, foreground and
 * release do nothing.
 */
package ai.belmetor.apm.customspans.utils

import ai.belmetor.apm.customspans.di.CustomSpansLocator
import ai.belmetor.apm.logger.APMLogger
import ai.belmetor.apm.util.plugin.ApmPlugin
import ai.belmetor.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import android.content.Context
import org.json.JSONException
import org.json.JSONObject

/**
 * Defaults to the locator object itself. Only the configuration parser is obtained through this
 * field; the manager calls go to the locator object directly.
 */
internal class CustomSpansPlugin(
    private val serviceLocator: CustomSpansLocator = CustomSpansLocator,
) : ApmPlugin {
    override fun onAttach(context: Context) {
        // no op
    }

    override fun onDetach(context: Context) {
        // no op
    }

    override fun onBackground() {
        // no op
    }

    override fun onForeground() {
        // no op
    }

    override fun onRelease() {
        // no op
    }

    /**
     * Start and stop both clear the manager, and a null manager turns the call into a no-op.
     */
    override fun onStart() {
        CustomSpansLocator.getManager()?.clear()
    }

    override fun onStop() {
        CustomSpansLocator.getManager()?.clear()
    }

    override fun onCoreEvent(event: IBGSdkCoreEvent) {
        when (event) {
            is IBGSdkCoreEvent.FeaturesFetched -> {
                try {
                    val response = JSONObject(event.response)
                    // optJSONObject gives null when the apm key is missing or is not an object,
                    // and that null goes straight to the parser.
                    val apmJson = response.optJSONObject("apm")
                    serviceLocator.createConfigurationParser()?.parseConfiguration(apmJson)
                } catch (e: JSONException) {
                    APMLogger.logSDKWarning("error in parsing APM configuration")
                    // If the response is not valid JSON, a warning is logged and the parser is
                    // reset instead of fed.
                    serviceLocator.createConfigurationParser()?.reset()
                }
            }

            is IBGSdkCoreEvent.V3Session.V3SessionStarted -> {
                // A started V3 session tells the manager a new session began; other events are
                // ignored.
                CustomSpansLocator.getManager()?.onNewSession()
            }
        }
    }
}
