package ai.belmetor.apm.di

import org.json.JSONObject

/** The "apm" object applied when the features response has none or cannot be read: no keys, so every default. */
class ConfigurationFallbackProvider : DependencyProvider<JSONObject> {
    override fun invoke() = JSONObject()
}
