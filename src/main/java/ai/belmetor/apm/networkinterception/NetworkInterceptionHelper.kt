package ai.belmetor.apm.networkinterception

/**
 * Built by the service locator for network interceptors that live outside this module; nothing
 * in the module calls a member of it.
 */
class NetworkInterceptionHelper
