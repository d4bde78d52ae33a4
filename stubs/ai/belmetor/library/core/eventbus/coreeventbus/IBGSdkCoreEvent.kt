// Stands in for the core SDK: events the core delivers to its plugins.
package ai.belmetor.library.core.eventbus.coreeventbus

sealed class IBGSdkCoreEvent {
    /** Remote features arrived; [response] is the features JSON. */
    class FeaturesFetched(val response: String) : IBGSdkCoreEvent()

    sealed class V3Session : IBGSdkCoreEvent() {
        /** A core session started; [uuid] is its id. */
        class V3SessionStarted(val uuid: String) : V3Session()
    }
}
