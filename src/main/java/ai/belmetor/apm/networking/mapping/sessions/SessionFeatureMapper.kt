/*
 * A session filler under another name; it adds no members.
 */
package ai.belmetor.apm.networking.mapping.sessions

interface SessionFeatureMapper : SessionJsonMapper
