package ai.belmetor.apm.attributes.listeners

import ai.belmetor.apm.model.NetworkTrace

/**
 * Adds attributes to the network traces whose URL the predicate accepts; without a predicate the
 * listener adds nothing.
 */
abstract class OnNetworkTraceListener @JvmOverloads constructor(val predicate: Predicate? = null) {

    fun interface Predicate {
        fun check(url: String): Boolean
    }

    /** Called once the request has ended; the returned keys and values are checked before use. */
    abstract fun addAttributesOnFinish(trace: NetworkTrace): Map<String, String?>?
}
