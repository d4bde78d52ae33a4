package ai.belmetor.apm.util

import android.app.Application
import android.content.Context

object ContextUtils {
    /** The Application of [context], or null when there is none. */
    @JvmStatic
    fun getApplication(context: Context?): Application? = context?.applicationContext as? Application
}
