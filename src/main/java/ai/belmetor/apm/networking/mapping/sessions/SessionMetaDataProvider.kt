/*
 * Another name for the session updater; the two are interchangeable.
 */
package ai.belmetor.apm.networking.mapping.sessions

typealias SessionMetaDataProvider = SessionCacheUpdater
