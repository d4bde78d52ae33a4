// Stands in for the core SDK: a monotonic and a wall-clock time captured together.
package ai.belmetor.library.model;

import java.util.concurrent.TimeUnit;

public class TimeCapture {
    private final long timeNano;
    private final long timeStampMs;

    /** Captures both clocks now. */
    public TimeCapture() {
        timeNano = System.nanoTime();
        timeStampMs = System.currentTimeMillis();
    }

    public long getTimeNano() {
        return timeNano;
    }

    public long getTimeMus() {
        return timeNano / 1000;
    }

    public long getTimeStampMs() {
        return timeStampMs;
    }

    public long getTimeStampMus() {
        return TimeUnit.MILLISECONDS.toMicros(timeStampMs);
    }
}
