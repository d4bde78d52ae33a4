/*
 * Fills the cache model held by a UI trace wrapper and attaches power listeners to it.
 * applyInitModel copies the loading model's fields and the current session id, then starts the
 * battery and power-save listeners on the wrapper's callback. onParamsUpdated sets timing, screen
 * name and frame count, flushes the web view handler, and then calls onWrapperUpdated. That call
 * stops the listeners and removes the web view handler from the manager. The power-save listener
 * is used only on API 21 and above.
 */
package ai.belmetor.apm.uitrace.handler

import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.apm.handler.session.SessionHandler
import ai.belmetor.apm.uitrace.UiTraceComponents
import ai.belmetor.apm.uitrace.model.UiTraceScreenLoadingModel
import ai.belmetor.apm.uitrace.model.UiTraceScreenModel
import ai.belmetor.apm.util.powermanagement.BatteryLevelChangeListener
import ai.belmetor.apm.util.powermanagement.PowerManagementCallback
import ai.belmetor.apm.util.powermanagement.PowerSaveModeListener
import ai.belmetor.apm.webview.webview_trace.manager.WebViewTraceManager
import ai.belmetor.library.BuildFieldsProvider
import android.os.Build

internal class UiTraceEventDispatcher(
    private val batteryLevelChangeBroadcastProvider: DependencyProvider<BatteryLevelChangeListener?>,
    private val powerSaveModeBroadcastProvider: DependencyProvider<PowerSaveModeListener?>,
    private val webViewTraceManagerProvider: DependencyProvider<WebViewTraceManager?>,
    private val sessionHandler: SessionHandler,
) : UiTraceWrapperHandler {
    /**
     * LOLLIPOP is API level 21, and the build version is read through BuildFieldsProvider.
     */
    private fun isApi21OrAbove(): Boolean = BuildFieldsProvider.provideBuildVersion() >= Build.VERSION_CODES.LOLLIPOP

    private fun notifyPowerStateOn(callback: PowerManagementCallback) {
        // Each provider may return null, in which case that listener is skipped.
        batteryLevelChangeBroadcastProvider.invoke()
            ?.onPowerStateOn(callback)

        if (isApi21OrAbove()) {
            powerSaveModeBroadcastProvider.invoke()
                ?.onPowerStateOn(callback)
        }
    }

    private fun notifyPowerStateOff(callback: PowerManagementCallback) {
        batteryLevelChangeBroadcastProvider.invoke()
            ?.onPowerStateOff(callback)

        if (isApi21OrAbove()) {
            powerSaveModeBroadcastProvider.invoke()
                ?.onPowerStateOff(callback)
        }
    }

    private fun applyParams(
        wrapper: UiTraceComponents,
        params: UiTraceScreenModel,
    ) {
        val cacheModel = wrapper.cacheModel
        cacheModel.microTime = params.microTime
        // The duration needs timeStampMicro from applyInitModel. For example, a start of 1_000_000
        // and an end of 3_500_000 give 2_500_000 microseconds.
        cacheModel.duration = params.timeStampMicro - cacheModel.timeStampMicro

        // A null cached name is compared as "", so a null name is replaced by any non-empty
        // incoming name.
        if ((cacheModel.screenName ?: "") != params.screenName) {
            cacheModel.screenName = params.screenName
        }

        cacheModel.frameCount = params.frameCount
    }

    override fun applyInitModel(
        wrapper: UiTraceComponents,
        initModel: UiTraceScreenLoadingModel,
    ) {
        // This on-call is paired with the off-call in onWrapperUpdated, which uses the same
        // callback.
        notifyPowerStateOn(wrapper.powerManagementCallback)

        val cacheModel = wrapper.cacheModel
        cacheModel.timeStampMicro = initModel.timeStampMicro
        cacheModel.microTime = initModel.microTime
        // When there is no current session, sessionId is stored as null.
        cacheModel.sessionId = sessionHandler.getCurrentSession()?.id
        cacheModel.screenName = initModel.screenName
        cacheModel.screenTitle = initModel.screenTitle
        cacheModel.isPowerSaveMode = initModel.isPowerSaveMode
        cacheModel.isFromCache = initModel.isFromCache
        cacheModel.batteryLevel = initModel.batteryLevel
        cacheModel.screenOrientation = initModel.screenOrientation
    }

    override fun onParamsUpdated(
        wrapper: UiTraceComponents,
        params: UiTraceScreenModel,
    ) {
        applyParams(wrapper, params)
        // The web view handler is flushed before onWrapperUpdated removes it from the manager.
        wrapper.webViewTraceHandler?.flush()
        onWrapperUpdated(wrapper)
    }

    override fun onWrapperUpdated(wrapper: UiTraceComponents) {
        notifyPowerStateOff(wrapper.powerManagementCallback)

        // Removal is skipped when the wrapper has no web view handler or the provider yields no
        // manager.
        wrapper.webViewTraceHandler?.let { webViewHandler ->
            webViewTraceManagerProvider.invoke()?.removeListener(webViewHandler)
        }
    }
}
