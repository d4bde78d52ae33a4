package ai.belmetor.apm.di

import ai.belmetor.library.internal.storage.cache.db.DatabaseManager

/** The core database that holds the network logs; null while the core has none. */
class NetworkLogCacheProvider : DependencyProvider<DatabaseManager?> {
    override fun invoke(): DatabaseManager? = runCatching { DatabaseManager.getInstance() }.getOrNull()
}
