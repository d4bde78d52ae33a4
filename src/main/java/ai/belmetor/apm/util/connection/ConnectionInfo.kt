/*
 * Reads the current network transport and mobile operator name through system services of the
 * SDK's application context. Each getter returns null when the context, service or data is
 * missing, or when any call throws.
 */
package ai.belmetor.apm.util.connection

import ai.belmetor.library.Belmetor
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager

/** The app's current connection: radio kind and mobile carrier (null when unknown or not allowed). */
object ConnectionInfo {
    /**
     * The cast is unchecked, so a service of the wrong type only fails where it is used, inside
     * runCatching.
     */
    private fun <T> service(name: String): T? = Belmetor.getApplicationContext()?.getSystemService(name) as T?

    @JvmStatic
    fun getRadio(): String? = runCatching {
        val manager = service<ConnectivityManager>(Context.CONNECTIVITY_SERVICE) ?: return null
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return null
        // Branch order sets priority: a network with both Wi-Fi and cellular transports reports
        // WIFI.
        when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            else -> "OTHER"
        }
    }.getOrNull()

    @JvmStatic
    fun getCarrier(): String? = runCatching {
        // An empty operator name becomes null.
        service<TelephonyManager>(Context.TELEPHONY_SERVICE)?.networkOperatorName?.takeIf { it.isNotEmpty() }
    }.getOrNull()
}
