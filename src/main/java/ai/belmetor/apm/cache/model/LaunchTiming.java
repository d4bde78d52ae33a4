package ai.belmetor.apm.cache.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Launch timing with pause and stop both starting at -1 to mean "not yet set". The type starts as
 * "cold" and the tag map starts empty.
 */
public class LaunchTiming {

    private long startTime;
    private long pauseTime = -1L;
    private long stopTime = -1L;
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

    public long getPauseTime() {
        return pauseTime;
    }

    public void setPauseTime(long pauseTime) {
        this.pauseTime = pauseTime;
    }

    public long getStopTime() {
        return stopTime;
    }

    public void setStopTime(long stopTime) {
        this.stopTime = stopTime;
    }

    public Map getTags() {
        return tags;
    }

    public void setTags(Map tags) {
        this.tags = tags;
    }

    /**
     * Does nothing if setTags(null) was called. Reusing a tag name replaces its earlier time.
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
     * Needs both times above zero, so -1 and 0 both count as incomplete.
     */
    public boolean isComplete() {
        return pauseTime > 0 && stopTime > 0;
    }
}
