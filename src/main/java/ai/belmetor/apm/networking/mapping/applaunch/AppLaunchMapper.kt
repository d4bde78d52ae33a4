package ai.belmetor.apm.networking.mapping.applaunch

import ai.belmetor.apm.networking.mapping.sessions.SessionJsonMapper

/** Writes a session's app launches into its JSON. */
interface AppLaunchMapper : SessionJsonMapper
