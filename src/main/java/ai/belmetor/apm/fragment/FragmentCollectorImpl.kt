/*
 * Collects lifecycle events of framework android.app fragments, whose APIs Android deprecated;
 * that is why deprecation warnings are suppressed for the file. start registers the collector for
 * activity callbacks, then hooks one shared fragment callback set into each activity's fragment
 * manager. Each hooked callback captures the time and the fragment's identity on the lifecycle
 * thread, then hands them to the executor. start, stop and the activity callbacks synchronize on
 * the collector, so the application field and the activity set only change under that one lock.
 */
@file:Suppress("DEPRECATION")

package ai.belmetor.apm.fragment

import ai.belmetor.apm.configuration.ApmSettings
import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.di.DependencyProvider
import ai.belmetor.apm.handler.fragment.FragmentSpansHandler
import ai.belmetor.apm.logger.internal.InternalApmLogger
import ai.belmetor.apm.model.EventTimeMetricCapture
import ai.belmetor.library.tracking.BelmetorInternalTrackingDelegate
import android.app.Activity
import android.app.Application
import android.app.Fragment
import android.app.FragmentManager
import android.content.Context
import android.os.Bundle
import android.view.View
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executor

/**
 * When started with fragment spans on, registers fragment lifecycle callbacks on the fragment
 * manager of every activity (the current one and each one created later), and dispatches each event,
 * timed where it happens, to [callback] on [executor]. [stop] unregisters them all and drops the
 * spans still running.
 */
class FragmentCollectorImpl(
    private val settings: ApmSettings,
    private val callback: FragmentCallback,
    private val handlerProvider: DependencyProvider<FragmentSpansHandler?>,
    private val executor: Executor,
    private val logger: InternalApmLogger,
) : FragmentCollector, Application.ActivityLifecycleCallbacks {

    /**
     * Non-null exactly while collecting, so it also serves as the started flag: a second start
     * returns early, and so does a stop without a start.
     */
    private var application: Application? = null
    /**
     * Weakly keyed, so an activity whose destroy callback never arrives can still be garbage
     * collected. Membership also stops a fragment manager from being hooked twice.
     */
    private val activities = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())

    /**
     * One object shared by every fragment manager, so unregistering with this same reference
     * removes it everywhere. Only pre-attach through resume, plus detach, are forwarded; the other
     * events keep the base class no-op.
     */
    private val fragmentCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentPreAttached(fm: FragmentManager, f: Fragment, context: Context) = dispatch(f, "onFragmentPreAttached")
        override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) = dispatch(f, "onFragmentAttached")
        override fun onFragmentPreCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) = dispatch(f, "onFragmentPreCreated")
        override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) = dispatch(f, "onFragmentCreated")
        override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) = dispatch(f, "onFragmentViewCreated")
        override fun onFragmentActivityCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) = dispatch(f, "onFragmentActivityCreated")
        override fun onFragmentStarted(fm: FragmentManager, f: Fragment) = dispatch(f, "onFragmentStarted")
        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) = dispatch(f, "onFragmentResumed")
        override fun onFragmentDetached(fm: FragmentManager, f: Fragment) = dispatch(f, "onFragmentDetached")
    }

    private fun dispatch(fragment: Fragment, eventName: String) {
        // The time is captured here, before the executor hop, so a queueing delay does not shift
        // the recorded event time.
        val time = EventTimeMetricCapture()
        // The identity hash is the fragment id that the spans handler groups a fragment's events
        // by.
        val id = System.identityHashCode(fragment)
        val name = fragment.javaClass.name
        executor.execute { callback.onFragmentEvent(id, name, eventName, time) }
    }

    @Synchronized
    override fun start() {
        // APM, the feature and the SDK flag must all be on, and the collector must not already be
        // started.
        if (application != null || !settings.isApmEnabled || !settings.isFragmentSpansFeatureEnabled || !settings.isFragmentSpansSdkEnabled) return
        // Without a context, or when its application context is not an Application, start quietly
        // does nothing.
        val app = ApmServiceLocator.getContext()?.applicationContext as? Application ?: return
        application = app
        app.registerActivityLifecycleCallbacks(this)
        // The current activity was created before this registration, so onActivityCreated never
        // fires for it; it is hooked here instead.
        BelmetorInternalTrackingDelegate.getInstance().currentActivity?.let(::register)
        logger.logDebug("Fragment spans collection started")
    }

    @Synchronized
    override fun stop() {
        // When the collector was never started, the elvis returns before any cleanup runs.
        application?.unregisterActivityLifecycleCallbacks(this) ?: return
        application = null
        activities.forEach { it.fragmentManager.unregisterFragmentLifecycleCallbacks(fragmentCallbacks) }
        activities.clear()
        // The reset is queued on the same executor as the events, after the ones already
        // submitted.
        executor.execute { handlerProvider()?.reset() }
    }

    private fun register(activity: Activity) {
        // The true flag also reports fragments in nested child fragment managers.
        if (activities.add(activity)) activity.fragmentManager.registerFragmentLifecycleCallbacks(fragmentCallbacks, true)
    }

    @Synchronized
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = register(activity)

    @Synchronized
    override fun onActivityDestroyed(activity: Activity) {
        // Only an activity that was hooked gets unregistered.
        if (activities.remove(activity)) activity.fragmentManager.unregisterFragmentLifecycleCallbacks(fragmentCallbacks)
    }

    /**
     * Fragment hooking only needs activity creation and destruction.
     */
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
