/*
 * Implements Factory by passing every create() call to ApmServiceLocator.getUiLoadingMetricHandler
 * instead of constructing a handler itself.
 */
package ai.belmetor.apm.screenloading

import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.handler.uitrace.uiloading.UiLoadingMetricHandler
import ai.belmetor.library.factory.Factory

internal class UiLoadingMetricHandlerFactory : Factory<UiLoadingMetricHandler> {
    override fun create(): UiLoadingMetricHandler {
        return ApmServiceLocator.getUiLoadingMetricHandler()
    }
}
