package ai.belmetor.apm.lifecycle

import ai.belmetor.apm.di.ApmServiceLocator
import android.content.Context

/** The hub's other name for the app lifecycle monitor: it is the monitor the hub caches. */
class AppLifecycleHandler(context: Context, isAfterInit: Boolean) :
    AppLifecycleMonitor by ApmServiceLocator.getAppLifecycleMonitor(context, isAfterInit)
