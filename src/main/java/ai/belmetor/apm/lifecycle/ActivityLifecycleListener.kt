package ai.belmetor.apm.lifecycle

import ai.belmetor.apm.di.ApmServiceLocator

/** The hub's other name for the lifecycle listener. */
class ActivityLifecycleListener : LifecycleListener by ApmServiceLocator.createLifecycleListener()
