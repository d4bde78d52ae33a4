package ai.belmetor.apm.configuration

import ai.belmetor.library.internal.sharedpreferences.PreferencesProperty

/** Creates preference-backed property delegates of the default value's type. */
interface PropertyFactory {
    fun <T> createProperty(key: String, defaultValue: T): PreferencesProperty<T>
}

typealias PreferencePropertyFactory = PropertyFactory

typealias PreferencesPropertyFactory = PropertyFactory
