// Stands in for the core SDK: error-message and JSON/map helpers.
package ai.belmetor.library.util.extenstions

import ai.belmetor.library.util.BelmetorSDKLogger
import org.json.JSONObject

fun constructErrorMessage(message: String?, throwable: Throwable): String =
    (message?.let { "$it: " } ?: "") + "${throwable.javaClass.simpleName}: ${throwable.message}"

fun JSONObject.toMap(): Map<String, String> = keys().asSequence().associateWith { getString(it) }

fun String?.toMapOrNull(errorMessage: String): Map<String, String>? = this?.let {
    runCatching { JSONObject(it).toMap() }.onFailure { e -> BelmetorSDKLogger.e("BELMETOR-Core", errorMessage, e) }.getOrNull()
}

fun Map<String, String>.toJsonString(errorMessage: String): String? =
    runCatching { JSONObject(this).toString() }.onFailure { BelmetorSDKLogger.e("BELMETOR-Core", errorMessage, it) }.getOrNull()
