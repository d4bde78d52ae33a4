// Stands in for the core SDK: the SDK's own backend hosts.
package ai.belmetor.library.networkv2.utils

import ai.belmetor.library.networkv2.NetworkManager
import java.net.URI

object IBGDomainProvider {
    private fun baseHost(): String = NetworkManager.getBaseUrl()?.let { runCatching { URI(it).host }.getOrNull() } ?: ""

    fun getInstabugDomain(): String = baseHost()

    fun getAPMDomain(): String = baseHost()
}
