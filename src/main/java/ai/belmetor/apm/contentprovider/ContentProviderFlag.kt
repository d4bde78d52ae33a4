package ai.belmetor.apm.contentprovider

import ai.belmetor.apm.logger.APMLogger
import android.content.Context
import android.os.Build
import java.io.File

/**
 * Manager for APM ContentProvider feature flag.
 * Controls whether the ContentProvider is enabled or not.
 *
 * File existence determines state: file exists = enabled (true)
 */
object ContentProviderFlag {

    /**
     * Checks if APM ContentProvider is enabled for this app
     * @param context Application context
     * @return true if flag file exists
     */
    @JvmStatic
    fun isApmContentProviderEnabled(context: Context): Boolean {
        // Any exception is logged and reported as disabled, so callers never see a throw.
        return try {
            // No flag directory also means disabled.
            val flagDir = getFlagDirectory(context) ?: return false
            val flagFile = File(flagDir, "apm_cp_enabled")
            flagFile.exists()
        } catch (e: Exception) {
            APMLogger.logSDKError("Error checking APM ContentProvider flag", e)
            false
        }
    }

    /**
     * Sets the APM ContentProvider enabled state
     * @param context Application context
     * @param enabled true to enable ContentProvider, false to disable
     */
    @JvmStatic
    fun setApmContentProviderEnabled(context: Context, enabled: Boolean) {
        try {
            val flagDir = getFlagDirectory(context) ?: return
            val flagFile = File(flagDir, "apm_cp_enabled")

            if (enabled) {
                // createNewFile and delete both report results that are ignored, so enabling an
                // existing flag or disabling a missing one changes nothing.
                flagFile.createNewFile()
            } else {
                flagFile.delete()
            }
        } catch (e: Exception) {
            APMLogger.logSDKError("Error writing APM ContentProvider flag", e)
        }
    }

    private fun getFlagDirectory(context: Context): File? {
        // The no-backup directory keeps the flag out of automatic backups; below Lollipop it lives
        // in the regular files directory.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            context.getNoBackupFilesDir()
        } else {
            context.getFilesDir()
        }
    }
}
