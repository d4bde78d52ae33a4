package ai.belmetor.apm.configuration

interface ConfigurationsManager {
    /** Applies the "apm" object of a features-fetched [response]; the fallback when it is missing or bad. */
    fun onFeaturesFetched(response: String?)
}
