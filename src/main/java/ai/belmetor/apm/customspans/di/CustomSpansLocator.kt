/*
 * Builds the custom spans manager, configuration, cache handler and session mappers from the APM
 * service locator, and keeps the shared instances. Each of these can come back null while one of
 * its dependencies is not yet available, such as the configuration store, the database manager or
 * the cached session handler. A null result is not stored, so a later call tries to build the
 * instance again. The manager, the configuration and the handler are all built under the service
 * locator lock. Callers must therefore handle null until every dependency exists.
 */
package ai.belmetor.apm.customspans.di

import ai.belmetor.apm.customspans.configuration.CustomSpanConfigProvider
import ai.belmetor.apm.customspans.configuration.CustomSpansConfiguration
import ai.belmetor.apm.customspans.configuration.CustomSpansConfigurationParser
import ai.belmetor.apm.customspans.handler.CustomSpanCacheHandler
import ai.belmetor.apm.customspans.handler.DatabaseSpanHandler
import ai.belmetor.apm.customspans.manager.CustomSpanManager
import ai.belmetor.apm.customspans.manager.CustomSpanManagerImpl
import ai.belmetor.apm.customspans.mapper.CustomSpanCacheMapper
import ai.belmetor.apm.customspans.mapper.CustomSpanCursorParser
import ai.belmetor.apm.customspans.mapper.SpanMapper
import ai.belmetor.apm.customspans.session.CustomSpansSessionCacheUpdater
import ai.belmetor.apm.customspans.session.CustomSpansSessionFiller
import ai.belmetor.apm.customspans.validation.CustomSpanNameValidator
import ai.belmetor.apm.di.ApmServiceLocator
import ai.belmetor.apm.networking.mapping.sessions.SessionCacheUpdater
import ai.belmetor.apm.networking.mapping.sessions.SessionJsonMapper
import ai.belmetor.library.AppLaunchIDProvider
import ai.belmetor.library.util.nullRetryLazy

internal object CustomSpansLocator {
    /**
     * Set only after createManager returns a non-null instance, so a failed attempt leaves it null
     * and the next getManager call retries.
     */
    private var manager: CustomSpanManager? = null

    /**
     * @return the instance of CustomSpanManager if it can be created, else null.
     */
    @JvmStatic
    fun getManager(): CustomSpanManager? {
        // Fast path without the lock; once the manager is set, later calls never lock.
        return manager
            ?: synchronized(ApmServiceLocator.getServiceLocatorLock()) {
                // Checked again inside the lock so that two threads that both saw null do not
                // build two managers.
                manager ?: createManager()?.also { manager = it }
            }
    }

    /**
     * Returns null unless the configuration, the cached session handler and the span cache handler
     * are all non-null; the same configuration instance is shared by the manager and the name
     * validator.
     */
    private fun createManager(): CustomSpanManager? {
        // All dependencies are resolved before checking them
        val configuration = this.configuration
        val sessionCacheHandler = ApmServiceLocator.getCachedSessionHandler()
        val cacheHandler = handler
        if (configuration != null && sessionCacheHandler != null && cacheHandler != null) {
            return CustomSpanManagerImpl(
                configuration,
                ApmServiceLocator.getApmConfigurationProvider(),
                ApmServiceLocator.getSessionHandler(),
                cacheHandler,
                sessionCacheHandler,
                CustomSpanNameValidator(
                    ApmServiceLocator.getApmLogger(),
                    configuration
                ),
                ApmServiceLocator.getApmLogger()
            )
        }
        // The manager field stays null here, so the next getManager call runs this whole check
        // again.
        return null
    }

    /**
     * @return the instance of [CustomSpanConfigProvider] if it can be created, else null.
     */
    val configuration: CustomSpanConfigProvider? by nullRetryLazy(ApmServiceLocator.getServiceLocatorLock()) {
        // With no configuration store the block yields null, and the manager, the parser and the
        // validator cannot be built yet.
        val configurationStore = ApmServiceLocator.createConfigurationStore()
        val configurationProvider = ApmServiceLocator.getApmConfigurationProvider()
        configurationStore?.let {
            CustomSpansConfiguration(
                configurationProvider,
                ApmServiceLocator.getLimitConstraintApplier(),
                it
            )
        }
    }

    /**
     * A new parser is made on each call, all wrapping the one shared configuration; null while the
     * configuration is unavailable.
     */
    fun createConfigurationParser(): CustomSpansConfigurationParser? {
        return configuration?.let { CustomSpansConfigurationParser(it) }
    }

    /**
     * @return the instance of [CustomSpanCacheHandler] if it can be created, else null.
     */
    val handler: CustomSpanCacheHandler? by nullRetryLazy(ApmServiceLocator.getServiceLocatorLock()) {
        // A null result (no database manager yet) is not kept, so a later access tries again.
        ApmServiceLocator.getDatabaseManager()?.let {
            DatabaseSpanHandler(
                it,
                ApmServiceLocator.getApmLogger(),
                CustomSpanCacheMapper(),
                CustomSpanCursorParser(),
                AppLaunchIDProvider
            )
        }
    }

    /**
     * A mapper is always returned, but it gets a null cache updater whenever the span handler
     * cannot be built yet.
     */
    fun createSessionMapper(): SessionJsonMapper {
        return CustomSpansSessionFiller(SpanMapper(), createSessionCacheUpdater())
    }

    /**
     * Each call wraps the same shared handler in a new updater, or returns null while no handler
     * exists.
     */
    fun createSessionCacheUpdater(): SessionCacheUpdater? = handler?.let { CustomSpansSessionCacheUpdater(it) }
}
