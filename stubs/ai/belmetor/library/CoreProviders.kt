// Stands in for the core SDK: build fields and the app-launch id.
package ai.belmetor.library

import android.os.Build
import java.util.UUID

object BuildFieldsProvider {
    fun provideBuildVersion(): Int = Build.VERSION.SDK_INT
}

/** One id per process: stable for the whole launch, new on the next one. */
object AppLaunchIDProvider : SpanIDProvider {
    private val launchId: String = UUID.randomUUID().toString()

    override fun getSpanId(): String = launchId
}
