package ai.belmetor.apm.lifecycle

import ai.belmetor.apm.di.ApmServiceLocator

/**
 * Builds the launch record on the calling thread, from the stages as they are now, and hands it to
 * the app launch handler on the app launch executor.
 */
class LifecycleListenerImpl : LifecycleListener {
    private val traceFactory: AppLaunchTraceFactory = AppLaunchTraceBuilder()

    override fun onAppLaunch(screenName: String, appLaunchType: String, repository: AppLaunchDataRepository, endAppLaunchMicro: Long) {
        val record = traceFactory.create(screenName, appLaunchType, repository) ?: return
        if (record.containsEndAppLaunchKey()) record.attributes["eal_mus"] = endAppLaunchMicro.toString()
        val handler = ApmServiceLocator.getAppLaunchHandler()
        ApmServiceLocator.getNamedExecutor("app_launch_thread_executor").execute { handler.saveAppLaunch(record) }
    }
}
