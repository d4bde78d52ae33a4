/*
 * Holds one APM session for upload. The row fields that SessionCacheManager reads are fixed at
 * construction, and everything else starts null or 0 until a setter fills it. The lists hold the
 * session's data from each feature, and layoutBounds holds its counters; nothing here loads them.
 */
package ai.belmetor.apm.cache.model;

import ai.belmetor.apm.customspans.model.CustomSpanCacheModel;
import ai.belmetor.apm.model.APMNetworkLog;
import ai.belmetor.library.model.common.Session;

import java.util.List;

/**
 * One APM session as it is uploaded: its row in the sessions table, the data each feature stored
 * under it and the per-session counters read back as {@link LayoutBounds}.
 */
public class SessionCacheModel implements Session {
    /**
     * The sessions table row id as text; SessionCacheManager builds it from the row's long id.
     */
    private final String id;
    /**
     * The core session this APM session belongs to; findSessionId and getSessionsOfCoreSessions
     * match on it.
     */
    private final String coreSessionId;
    private final long startTime;
    private final long endTime;
    /**
     * Read as true when the crashed column equals 1; a session built by startSession starts as
     * false.
     */
    private final boolean crashed;
    /**
     * The count of web view traces under the session's UI traces, set by SessionCacheManager as
     * each row is read; it is 0 otherwise.
     */
    private int webViewCount;
    /**
     * Left null until a caller sets the counters.
     */
    private LayoutBounds layoutBounds;
    private List<CacheRecord> appLaunches;
    private List<APMNetworkLog> networkLogs;
    private List<ScreenLoadingCacheModel> screenLoadingCacheModels;
    /**
     * Element types are left open; callers decide what they hold.
     */
    private List<?> fragments;
    private List<?> spans;
    private List<?> appFlows;
    private List<CustomSpanCacheModel> customSpans;

    public SessionCacheModel(String id, String coreSessionId, long startTime, long endTime, boolean crashed) {
        this.id = id;
        this.coreSessionId = coreSessionId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.crashed = crashed;
    }

    /**
     * Returns the APM id, not the core session id, as the Session id.
     */
    @Override
    public String getId() {
        return id;
    }

    public String getCoreSessionId() {
        return coreSessionId;
    }

    /** Epoch milliseconds. */
    public long getStartTime() {
        return startTime;
    }

    /** Epoch milliseconds; 0 while the session runs. */
    public long getEndTime() {
        return endTime;
    }

    public boolean isCrashed() {
        return crashed;
    }

    public int getWebViewCount() {
        return webViewCount;
    }

    public void setWebViewCount(int webViewCount) {
        this.webViewCount = webViewCount;
    }

    public LayoutBounds getLayoutBounds() {
        return layoutBounds;
    }

    public void setLayoutBounds(LayoutBounds layoutBounds) {
        this.layoutBounds = layoutBounds;
    }

    public List<CacheRecord> getAppLaunches() {
        return appLaunches;
    }

    public void setAppLaunches(List<CacheRecord> appLaunches) {
        this.appLaunches = appLaunches;
    }

    public List<APMNetworkLog> getNetworkLogs() {
        return networkLogs;
    }

    public void setNetworkLogs(List<APMNetworkLog> networkLogs) {
        this.networkLogs = networkLogs;
    }

    public List<ScreenLoadingCacheModel> getScreenLoadingCacheModels() {
        return screenLoadingCacheModels;
    }

    public void setScreenLoadingCacheModels(List<ScreenLoadingCacheModel> screenLoadingCacheModels) {
        this.screenLoadingCacheModels = screenLoadingCacheModels;
    }

    public List<?> getFragments() {
        return fragments;
    }

    public void setFragments(List<?> fragments) {
        this.fragments = fragments;
    }

    public List<?> getSpans() {
        return spans;
    }

    public void setSpans(List<?> spans) {
        this.spans = spans;
    }

    public List<?> getAppFlows() {
        return appFlows;
    }

    public void setAppFlows(List<?> appFlows) {
        this.appFlows = appFlows;
    }

    public List<CustomSpanCacheModel> getCustomSpans() {
        return customSpans;
    }

    public void setCustomSpans(List<CustomSpanCacheModel> customSpans) {
        this.customSpans = customSpans;
    }
}
