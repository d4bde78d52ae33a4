/*
 * Immutable value pairing a frame's start time with its duration; equality, hashing and the text
 * form all use both fields, so equal pairs compare equal and hash alike.
 */
package ai.belmetor.apm.screenrendering.models;

public final class JankFrame {

    private final long startTime;
    private final long duration;

    public JankFrame(long startTime, long duration) {
        this.startTime = startTime;
        this.duration = duration;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final long getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return "JankFrame(startTime=" + this.startTime + ", duration=" + this.duration + ')';
    }

    @Override
    public int hashCode() {
        // Combines the two field hashes as hash(startTime) * 31 + hash(duration); for start 1 and
        // duration 2 this gives 1 * 31 + 2 = 33.
        return Long.hashCode(this.startTime) * 31 + Long.hashCode(this.duration);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof JankFrame)) {
            return false;
        } else {
            JankFrame frame = (JankFrame) other;
            // Checks duration only after the start times match.
            if (this.startTime != frame.startTime) {
                return false;
            } else {
                return this.duration == frame.duration;
            }
        }
    }
}
