/*
 * Holds a flag that defaults to false and is exposed as a JVM static.
 */
package ai.belmetor.apm.compose.external_compose

import ai.belmetor.library.transform.TransformationClass

@TransformationClass
internal object ExternalComposeStaticConfigs {
    @JvmStatic
    var showAutoComposableAsScreen: Boolean = false
        /**
         * Only this object can assign the flag.
         */
        private set
}
