package ai.belmetor.apm.screenrendering.di

import android.os.Handler
import android.os.HandlerThread

internal class RenderingHandlerProvider {
    /**
     * Started on first use and never quit here; everything posted through the handler runs in
     * order on this one thread.
     */
    private val handlerThreadLazy = lazy { HandlerThread("Belmetor-screen-rendering").apply { start() } }
    private val handlerLazy = lazy { Handler(handlerThread.looper) }
    private val handlerThread: HandlerThread
        get() = handlerThreadLazy.value
    private val handler: Handler
        get() = handlerLazy.value

    fun getHandlerThread(): HandlerThread = handlerThread
    fun getHandler(): Handler = handler
}
