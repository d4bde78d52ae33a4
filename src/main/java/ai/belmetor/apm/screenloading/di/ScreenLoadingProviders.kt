/*
 * Thin DependencyProvider adapters for screen loading: three hand back whatever
 * ScreenLoadingServiceLocator creates on each invoke, with nothing cached here, and the fourth
 * keeps a single main-looper Handler.
 */
package ai.belmetor.apm.screenloading.di

import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.apm.sanitization.SanitizationValidator
import ai.belmetor.apm.screenloading.handler.NativeScreenLoadingHandler
import ai.belmetor.apm.screenloading.handler.ScreenLoadingHandler
import ai.belmetor.apm.screenloading.repo.ScreenLoadingRepository
import ai.belmetor.library.factory.ParameterizedFactory
import android.os.Handler
import android.os.Looper

internal class NativeScreenLoadingHandlerFactoryProvider : DependencyProvider<ParameterizedFactory<NativeScreenLoadingHandler, ScreenLoadingRepository>> {
    override fun invoke() = ScreenLoadingServiceLocator.createScreenLoadingHandlerFactory()
}

internal class CpScreenLoadingHandlerProvider : DependencyProvider<ScreenLoadingHandler> {
    override fun invoke() = ScreenLoadingServiceLocator.createScreenLoadingHandler()
}

/**
 * A validator over Unit judges the end-screen call itself, not an item.
 */
internal class EndScreenLoadingValidatorProvider : DependencyProvider<SanitizationValidator<Unit>> {
    override fun invoke() = ScreenLoadingServiceLocator.createScreenLoadingValidator()
}

internal class MainThreadHandlerProvider : DependencyProvider<Handler> {
    /**
     * Built on the first invoke; with lazy's default synchronized mode, first calls that race
     * still make only one Handler, and every later call gets that same instance.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    override fun invoke() = handler
}
