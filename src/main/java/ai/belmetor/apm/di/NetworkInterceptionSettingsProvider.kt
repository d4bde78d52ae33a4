package ai.belmetor.apm.di

import ai.belmetor.library.settings.SettingsManager

/** Whether the current platform is a cross-platform one (anything but native Android, 2). */
class NetworkInterceptionSettingsProvider : DependencyProvider<Boolean> {
    override fun invoke(): Boolean = SettingsManager.getInstance().currentPlatform != 2
}
