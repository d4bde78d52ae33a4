/*
 * Session counters store, adding nothing to the metadata handler's operations.
 */
package ai.belmetor.apm.cache.handler.session

interface SessionCacheHandler : SessionMetaDataCacheHandler
