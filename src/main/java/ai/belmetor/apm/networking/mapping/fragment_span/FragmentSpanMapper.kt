package ai.belmetor.apm.networking.mapping.fragment_span

import ai.belmetor.apm.networking.mapping.sessions.SessionJsonMapper

/** Writes a session's fragment spans into its JSON. */
interface FragmentSpanMapper : SessionJsonMapper
