/*
 * Declares a getBelmetorName method; the interface and the method both carry transformation
 * annotations.
 */
package ai.belmetor.apm.util

import ai.belmetor.library.transform.TransformationClass
import ai.belmetor.library.transform.TransformationMethod

@TransformationClass
internal interface WithBelmetorName {
    @TransformationMethod
    fun getBelmetorName(): String
}
