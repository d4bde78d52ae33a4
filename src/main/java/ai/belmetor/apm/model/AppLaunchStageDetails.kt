/*
 * Holds the timing of one app launch stage as a wall-clock start timestamp plus a start and end
 * time in microseconds. The launch trace builder uses the timestamp for the record's start and the
 * start and end times for durations. Equality and hashing both cover all four fields, so equal
 * instances hash alike.
 */
package ai.belmetor.apm.model

class AppLaunchStageDetails {
    var stageStartTimeStampMicro: Long
    var stageStartTimeMicro: Long
    var stageEndTimeMicro: Long
    var stageScreenName: String?

    /**
     * @param stageStartTimeStampMicro start timestamp of the stage in microseconds.
     * @param stageStartTimeMicro start time of the stage in microseconds.
     * @param stageEndTimeMicro end time of the stage in microseconds.
     * @param stageScreenName screen name
     */
    @JvmOverloads
    constructor(
        stageStartTimeStampMicro: Long = 0,
        stageStartTimeMicro: Long = 0,
        stageEndTimeMicro: Long = 0,
        stageScreenName: String? = null
    ) {
        this.stageStartTimeStampMicro = stageStartTimeStampMicro
        this.stageStartTimeMicro = stageStartTimeMicro
        this.stageEndTimeMicro = stageEndTimeMicro
        this.stageScreenName = stageScreenName
    }

    /**
     * Derived from the start and end time fields, not the timestamp: a start of 200 and an end of
     * 700 give 500. With the default end of 0 and a start of 300, it gives -300.
     */
    val stageDurationMicro: Long
        get() = stageEndTimeMicro - stageStartTimeMicro

    override fun toString(): String {
        return "AppLaunchStageDetails(" +
                "stageStartTimeStampMicro=$stageStartTimeStampMicro, " +
                "stageStartTimeMicro=$stageStartTimeMicro, " +
                "stageEndTimeMicro=$stageEndTimeMicro, " +
                "stageScreenName=$stageScreenName)"
    }

    override fun hashCode(): Int {
        return ((stageStartTimeStampMicro.hashCode() * 31 +
                stageStartTimeMicro.hashCode()) * 31 +
                stageEndTimeMicro.hashCode()) * 31 +
                (stageScreenName?.hashCode() ?: 0)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppLaunchStageDetails) return false

        if (this.stageStartTimeStampMicro != other.stageStartTimeStampMicro) return false
        if (this.stageStartTimeMicro != other.stageStartTimeMicro) return false
        if (this.stageEndTimeMicro != other.stageEndTimeMicro) return false
        if (this.stageScreenName != other.stageScreenName) return false

        return true
    }


}
