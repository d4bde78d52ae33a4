package ai.belmetor.apm.common.concurrent

import ai.belmetor.library.diagnostics.IBGDiagnostics

/** Reports a failure of work handed to an executor. */
object ConcurrencyErrorReporter {
    @JvmStatic
    fun report(throwable: Throwable) = IBGDiagnostics.reportNonFatal(throwable, "APM concurrent task failed: ${throwable.message}")
}
