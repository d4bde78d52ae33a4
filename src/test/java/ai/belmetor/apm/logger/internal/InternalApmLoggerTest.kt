/*
 * Sets the stored log level to WARNING and sends one message at each level through an
 * InternalApmLogger and two through the static APMLogger. It then reads what Robolectric's
 * ShadowLog captured under APMLogger.TAG.
 */
package ai.belmetor.apm.logger.internal

import ai.belmetor.apm.configuration.ApmSettingsImpl
import ai.belmetor.apm.logger.APMLogger
import ai.belmetor.apm.model.LogLevel
import ai.belmetor.library.util.LimitConstraintApplier
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class InternalApmLoggerTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apm_logger_test", 0)
    private val settings = ApmSettingsImpl(LimitConstraintApplier(), null) { prefs }

    @Test
    fun `messages above the settings' log level are dropped, by both loggers`() {
        settings.setLogLevel(LogLevel.WARNING)
        val logger = InternalApmLogger(settings)
        logger.logError("error")
        logger.warn("warning")
        logger.logInfo("info")
        logger.debug("debug")
        APMLogger.logSDKProtected("protected")
        APMLogger.e("static error")
        // Error and warning pass, info and debug are dropped, the protected message is not logged,
        // and the static error passes.
        assertEquals(listOf("error", "warning", "static error"), ShadowLog.getLogsForTag(APMLogger.TAG).map { it.msg })
    }
}
