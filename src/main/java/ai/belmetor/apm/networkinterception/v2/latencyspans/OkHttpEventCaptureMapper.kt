/*
 * Replays a list of OkHttp events, in list order, into a 16-slot array of time captures laid out
 * by the index constants. Each event id is routed to a recorder that writes its capture into a
 * fixed slot. Writing to an already filled slot first clears that slot and every later one, so a
 * repeated phase discards everything recorded after it. Slot 0 keeps the first DNS, connect,
 * request or response start capture and is never cleared. Replay stops at the first event whose
 * handler returns false.
 */
package ai.belmetor.apm.networkinterception.v2.latencyspans

import ai.belmetor.library.map.Mapper
import ai.belmetor.library.model.TimeCapture
import ai.belmetor.library.networkinterception.okhttp.model.OkHttpEvent

internal class OkHttpEventCaptureMapper : Mapper<List<OkHttpEvent>, Array<TimeCapture?>> {

    companion object {
        /**
         * The array length; both COMPLETED and setEndCapture use the last slot, 15.
         */
        private const val CAPTURES_SIZE = 16

        //region Capture Indexes
        // General
        private const val DNS_END = 2

        // Connect span capture indices
        private const val CONNECT_START = 3
        private const val TLS_START = 4
        private const val TLS_END = 5
        private const val CONNECT_END = 6
        private const val REQUEST_START = 7

        // Request span capture indices
        private const val REQUEST_END = 8
        private const val RESPONSE_START = 9

        // Response span capture indices
        private const val RESPONSE_END = 10
        private const val SERVER_START = 11
        private const val SERVER_END = 12
        private const val BODY_START = 13
        private const val BODY_END = 14
        private const val COMPLETED = 15
        // endregion
    }

    /**
     * Returning false stops the replay in map: id 17 stores an end capture first, and id 18 stops
     * without storing anything. Unknown ids return true and are skipped. Ids 6, 11 and 16 all
     * write the completion slot.
     */
    private fun Array<TimeCapture?>.dispatchEvent(event: OkHttpEvent): Boolean {
        return when (event.id) {
            0 -> recordDnsStart(event.timeCapture)
            1 -> recordDnsEnd(event.timeCapture)

            2 -> recordConnectStart(event.timeCapture)
            3 -> recordTlsStart(event.timeCapture)
            4 -> recordTlsEnd(event.timeCapture)
            5 -> recordConnectEnd(event.timeCapture)
            6 -> recordCompletion(event.timeCapture)

            7 -> recordRequestStart(event.timeCapture)
            8 -> recordRequestEnd(event.timeCapture)

            9 -> recordResponseStart(event.timeCapture)
            10 -> recordResponseEnd(event.timeCapture)
            11 -> recordCompletion(event.timeCapture)
            12 -> recordServerStart(event.timeCapture)
            13 -> recordServerEnd(event.timeCapture)
            14 -> recordBodyStart(event.timeCapture)
            15 -> recordBodyEnd(event.timeCapture)

            16 -> recordCompletion(event.timeCapture)
            17 ->
                recordEndIfEmpty(event.timeCapture)
            18 -> false
            else -> true
        }
    }

    /**
     * A DNS start fills slot 1 (DNS_END - 1), and also fills slot 0 if that slot is still empty.
     */
    private fun Array<TimeCapture?>.recordDnsStart(capture: TimeCapture): Boolean {
        setStartCapture(capture)
        setCapture(DNS_END - 1, capture)
        return true
    }

    private fun Array<TimeCapture?>.recordDnsEnd(capture: TimeCapture): Boolean {
        setCapture(DNS_END, capture)
        return true
    }

    private fun Array<TimeCapture?>.recordConnectStart(
        capture: TimeCapture,
    ): Boolean {
        setStartCapture(capture)
        setCapture(CONNECT_START, capture)
        return true
    }

    private fun Array<TimeCapture?>.recordTlsStart(capture: TimeCapture): Boolean {
        setCapture(TLS_START, capture)
        return true
    }

    private fun Array<TimeCapture?>.recordTlsEnd(capture: TimeCapture): Boolean {
        setCapture(TLS_END, capture)
        return true
    }

    private fun Array<TimeCapture?>.recordConnectEnd(capture: TimeCapture): Boolean {
        setCapture(CONNECT_END, capture)
        return true
    }

    private fun Array<TimeCapture?>.recordRequestStart(capture: TimeCapture): Boolean {
        setStartCapture(capture)
        setCapture(REQUEST_START, capture)
        return true
    }

    private fun Array<TimeCapture?>.recordRequestEnd(capture: TimeCapture): Boolean {
        setCapture(REQUEST_END, capture)
        return true
    }

    private fun Array<TimeCapture?>.recordResponseStart(capture: TimeCapture): Boolean {
        setStartCapture(capture)
        setCapture(RESPONSE_START, capture)
        return true
    }

    private fun Array<TimeCapture?>.recordResponseEnd(capture: TimeCapture): Boolean {
        setCapture(RESPONSE_END, capture)
        return true
    }

    private fun Array<TimeCapture?>.recordServerStart(capture: TimeCapture): Boolean {
        setCapture(SERVER_START, capture)
        return true
    }

    private fun Array<TimeCapture?>.recordServerEnd(capture: TimeCapture): Boolean {
        setCapture(SERVER_END, capture)
        return true
    }

    private fun Array<TimeCapture?>.recordBodyStart(capture: TimeCapture): Boolean {
        setCapture(BODY_START, capture)
        return true
    }

    private fun Array<TimeCapture?>.recordBodyEnd(capture: TimeCapture): Boolean {
        setCapture(BODY_END, capture)
        return true
    }

    /**
     * This goes through setCapture, so a later completion overwrites an earlier one; being the
     * last slot, it clears nothing else.
     */
    private fun Array<TimeCapture?>.recordCompletion(capture: TimeCapture): Boolean {
        setCapture(COMPLETED, capture)
        return true
    }

    /**
     * Unlike recordCompletion, this keeps an existing completion capture, and its false result
     * ends the replay.
     */
    private fun Array<TimeCapture?>.recordEndIfEmpty(capture: TimeCapture): Boolean {
        setEndCapture(capture)
        return false
    }

    /**
     * Example: slots 3 to 6 are filled and a second TLS start arrives. Slot 4 is non-null, so
     * slots 4 to 15 are nulled, then slot 4 takes the new capture while slot 3 stays.
     */
    private fun Array<TimeCapture?>.setCapture(index: Int, capture: TimeCapture) {
        clearCapturesFrom(index)
        this[index] = capture
    }

    /**
     * The first caller wins: only the earliest start-type event lands in slot 0.
     */
    private fun Array<TimeCapture?>.setStartCapture(capture: TimeCapture) {
        setCaptureIfEmpty(0, capture)
    }

    private fun Array<TimeCapture?>.setEndCapture(capture: TimeCapture) {
        setCaptureIfEmpty(CAPTURES_SIZE - 1, capture)
    }

    private fun Array<TimeCapture?>.setCaptureIfEmpty(index: Int, capture: TimeCapture) {
        if (this[index] == null) {
            this[index] = capture
        }
    }

    @Suppress("AssignedValueIsNeverRead")
    private fun Array<TimeCapture?>.clearCapturesFrom(index: Int) {
        var i = index
        val lastIndex = this.lastIndex

        // An empty slot at index means nothing is cleared, even when later slots are filled.
        if (this[i] == null || i > lastIndex) return

        do {
            this[i] = null
            i++
        } while (i <= lastIndex)
    }

    /**
     * Events are handled strictly in list order, and an empty list returns 16 nulls.
     */
    override fun map(from: List<OkHttpEvent>): Array<TimeCapture?> {
        val captures = arrayOfNulls<TimeCapture?>(CAPTURES_SIZE)

        for (i in 0 until (CAPTURES_SIZE)) {
            captures[i] = null
        }

        for (event in from) {
            // A false result ends the loop, so any events after it are ignored.
            if (!captures.dispatchEvent(event)) break
        }

        return captures
    }
}
