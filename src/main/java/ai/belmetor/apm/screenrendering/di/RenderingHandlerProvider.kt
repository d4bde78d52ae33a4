/*
 * Lazily starts one named HandlerThread per provider instance on first request, builds a Handler
 * on its looper, and reuses both afterwards.
 */
package ai.belmetor.apm.screenrendering.di

import android.os.Handler
import android.os.HandlerThread

internal class RenderingHandlerProvider {
    private val handlerThreadLazy = lazy { HandlerThread("Belmetor-screen-rendering").apply { start() } }
    private val handlerLazy = lazy { Handler(getHandlerThread().looper) }

    fun getHandlerThread(): HandlerThread = handlerThreadLazy.value
    fun getHandler(): Handler = handlerLazy.value
}
