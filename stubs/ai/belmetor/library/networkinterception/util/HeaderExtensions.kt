// Stands in for the core SDK: header helpers over lower-cased header maps.
package ai.belmetor.library.networkinterception.util

fun Map<String, String>.toLowerCaseKeys(): Map<String, String> = mapKeys { it.key.lowercase() }

fun Map<String, String>.lcContentType(): String? = this["content-type"]

fun Map<String, String>.lcContentLength(): Long? = this["content-length"]?.trim()?.toLongOrNull()
