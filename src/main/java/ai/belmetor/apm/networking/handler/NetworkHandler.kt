/*
 * Names the sessions uploader used by the APM network layer; it adds nothing to SessionsUploader.
 */
package ai.belmetor.apm.networking.handler

interface NetworkHandler : SessionsUploader
