package ai.belmetor.apm.fragment

/** Starts and stops collecting the fragments' lifecycle events app-wide. */
interface FragmentCollector {
    fun start()
    fun stop()
}
