/*
 * Mutable holder for one cached record with a timestamp, name, label, duration, end time and a raw
 * attribute map, set and read through plain accessors. Its only logic checks whether the attribute
 * map carries the "eal_mus" key, and it answers false when no map has been set.
 */
package ai.belmetor.apm.cache.model;

import java.util.Map;

public class CacheRecord {

    private long timestamp;
    private String name;
    private String label;
    private long duration;
    private long endTime;
    /**
     * Raw Map with no type parameters, so entries go in and out unchecked; setAttributes stores
     * the given reference itself.
     */
    private Map attributes;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public Map getAttributes() {
        return attributes;
    }

    public void setAttributes(Map attributes) {
        this.attributes = attributes;
    }

    public boolean containsEndAppLaunchKey(){
        if(attributes != null && attributes.containsKey("eal_mus")){
            return true;
        }
        return false;
    }
}
