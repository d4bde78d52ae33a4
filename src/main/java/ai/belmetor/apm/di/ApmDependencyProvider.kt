package ai.belmetor.apm.di

import android.content.Context

/** The module's context, looked up on each call. */
class ApmDependencyProvider : DependencyProvider<Context?> {
    override fun invoke(): Context? = ApmServiceLocator.getContext()
}
