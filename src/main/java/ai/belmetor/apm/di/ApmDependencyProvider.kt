package ai.belmetor.apm.di

import android.content.Context

/** The module's context (null until one is set or the core is built). */
internal class ApmDependencyProvider : DependencyProvider<Context?> {
    override fun invoke(): Context? = ApmServiceLocator.getContext()
}
