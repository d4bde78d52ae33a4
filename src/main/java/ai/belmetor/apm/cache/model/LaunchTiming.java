/*
 * Mutable record of one launch's timing with microsecond start and duration, a launch type and tag
 * times. Callers fill it through setters and addTag, then ask isComplete.
 */
package ai.belmetor.apm.cache.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Launch timing with start and duration both starting at -1 to mean "not yet set". The type
 * starts as "cold" and the tag map starts empty.
 */
public class LaunchTiming {

    private long startTime;
    private long durationMicro = -1L;
    private long startTimeMicro = -1L;
    private Map tags;
    private String launchType = "cold";

    public LaunchTiming() {
        tags = new HashMap();
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getDurationMicro() {
        return durationMicro;
    }

    public void setDurationMicro(long durationMicro) {
        this.durationMicro = durationMicro;
    }

    public long getStartTimeMicro() {
        return startTimeMicro;
    }

    public void setStartTimeMicro(long startTimeMicro) {
        this.startTimeMicro = startTimeMicro;
    }

    public Map getTags() {
        return tags;
    }

    public void setTags(Map tags) {
        this.tags = tags;
    }

    /**
     * Drops the tag silently if setTags replaced the map with null; a repeated tag name overwrites
     * the earlier time.
     */
    public void addTag(String customTag, Long systemTime) {
        if (tags != null) {
            tags.put(customTag, systemTime);
        }
    }

    public String getLaunchType() {
        return launchType;
    }

    public void setLaunchType(String launchType) {
        this.launchType = launchType;
    }

    /**
     * Both values must be strictly positive, so the -1 defaults and a zero both count as
     * incomplete; start 5000 with duration 0 gives false.
     */
    public boolean isComplete() {
        return durationMicro > 0 && startTimeMicro > 0;
    }
}
