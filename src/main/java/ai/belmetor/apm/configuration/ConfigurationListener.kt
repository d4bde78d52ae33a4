package ai.belmetor.apm.configuration

import org.json.JSONObject

/** Updates one feature's settings from the features-fetched "apm" object. */
interface ConfigurationListener : ConfigurationParser {
    fun parseConfiguration(json: JSONObject?)

    fun reset()
}

/** The hub's name for a [ConfigurationListener]. */
interface ConfigurationParser
