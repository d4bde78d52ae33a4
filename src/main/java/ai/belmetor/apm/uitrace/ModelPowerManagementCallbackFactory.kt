/*
 * Builds one power-management callback per screen loading cache model, and each callback writes
 * its refresh rate and low power reports into the model it was given.
 */
package ai.belmetor.apm.uitrace

import ai.belmetor.apm.cache.model.ScreenLoadingCacheModel
import ai.belmetor.apm.util.powermanagement.PowerManagementCallback
import ai.belmetor.library.factory.ParameterizedFactory

internal class ModelPowerManagementCallbackFactory : ParameterizedFactory<PowerManagementCallback, ScreenLoadingCacheModel> {
    override fun create(type: ScreenLoadingCacheModel): ModelPowerManagementCallback {
        return ModelPowerManagementCallback(type)
    }
}
