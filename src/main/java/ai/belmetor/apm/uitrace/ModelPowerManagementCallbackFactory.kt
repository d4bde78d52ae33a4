package ai.belmetor.apm.uitrace

import ai.belmetor.apm.cache.model.ScreenLoadingCacheModel
import ai.belmetor.library.factory.ParameterizedFactory

internal class ModelPowerManagementCallbackFactory : ParameterizedFactory<ModelPowerManagementCallback, ScreenLoadingCacheModel> {
    /**
     * Each model gets its own callback, which writes into that model.
     */
    override fun create(type: ScreenLoadingCacheModel): ModelPowerManagementCallback {
        return ModelPowerManagementCallback(type)
    }
}
