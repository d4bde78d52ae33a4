package ai.belmetor.apm.cache.handler.uitrace

/**
 * The hub's name for the UI trace cache.
 */
class UiTraceCacheManagerImpl : UiTraceCacheHandlerImpl(), UiTraceCacheManager
