/*
 * Uploads cached APM sessions through the sessions uploader when the settings allow it. A sync
 * first uploads whatever getSessionsToSync returns in one request. If that list is empty, it walks
 * ended sessions one by one, attaches each session's data, and closes the chunk before any running
 * total passes its request limit. Each successful upload marks the sessions synced and builds the
 * next chunk, so uploads chain until a chunk comes out empty, and that empty chunk stamps the last
 * sync time. Rate limiting, whether known before the upload or reported by the server, sets the
 * sessions back to the ready status instead of uploading them.
 */
package ai.belmetor.apm.sync;

import ai.belmetor.apm.appflow.configuration.AppFlowConfiguration;
import ai.belmetor.apm.appflow.di.AppFlowServiceProvider;
import ai.belmetor.apm.cache.handler.session.SessionMetaDataCacheHandler;
import ai.belmetor.apm.cache.handler.uitrace.UiTraceCacheHandler;
import ai.belmetor.apm.cache.model.CacheRecord;
import ai.belmetor.apm.cache.model.ScreenLoadingCacheModel;
import ai.belmetor.apm.cache.model.SessionCacheModel;
import ai.belmetor.apm.compose.compose_spans.ComposeSpansServiceLocator;
import ai.belmetor.apm.compose.compose_spans.configuration.ComposeSpanConfig;
import ai.belmetor.apm.compose.compose_spans.handler.ComposeSpanHandler;
import ai.belmetor.apm.configuration.ApmSettings;
import ai.belmetor.apm.configuration.StateController;
import ai.belmetor.apm.di.ApmServiceLocator;
import ai.belmetor.apm.handler.applaunch.AppLaunchHandler;
import ai.belmetor.apm.handler.fragment.FragmentHandler;
import ai.belmetor.apm.handler.networklog.NetworkLogHandler;
import ai.belmetor.apm.handler.session.SessionHandler;
import ai.belmetor.apm.logger.internal.InternalApmLogger;
import ai.belmetor.apm.networking.handler.SessionsUploader;
import ai.belmetor.apm.networking.mapping.sessions.SessionCacheUpdater;
import ai.belmetor.apm.webview.webview_trace.configuration.TraceConfigurations;
import ai.belmetor.library.networkv2.RateLimitedException;
import ai.belmetor.library.networkv2.RequestResponse;
import ai.belmetor.library.networkv2.request.Request;

import java.util.ArrayList;
import java.util.List;

public class SyncControllerImpl implements SyncController {
    private InternalApmLogger logger;
    private ApmSettings configurationProvider;
    private SessionHandler sessionHandler;
    private SessionMetaDataCacheHandler sessionCacheHandler;
    private AppLaunchHandler appLaunchHandler;
    private NetworkLogHandler networkLogHandler;
    private UiTraceCacheHandler uiTraceCacheHandler;
    SessionsUploader sessionsUploader;
    private FragmentHandler fragmentHandler;
    /**
     * Becomes true once any chunk goes to upload. An empty chunk stamps the last sync time only
     * when this is true, so a sync that finds nothing at all leaves that time unchanged.
     */
    public boolean syncInProgress = false;

    /**
     * Collaborators are looked up once, when the object is built, and kept for the life of the
     * instance.
     */
    public SyncControllerImpl() {
        logger = ApmServiceLocator.getInternalLogger();
        configurationProvider = ApmServiceLocator.getCoreConfiguration();
        sessionHandler = ApmServiceLocator.getSessionHandler();
        sessionCacheHandler = ApmServiceLocator.getCachedSessionHandler();
        appLaunchHandler = ApmServiceLocator.getAppLaunchHandler();
        networkLogHandler = ApmServiceLocator.createNetworkLogHandler();
        uiTraceCacheHandler = ApmServiceLocator.getUiTraceCacheHandler();
        sessionsUploader = ApmServiceLocator.getNetworkHandler();
        fragmentHandler = ApmServiceLocator.getFragmentHandler();
    }

    /**
     * One callback object serves every upload from this instance. The untyped methods cast their
     * argument, so a success must deliver a RequestResponse and a failure must deliver a
     * Throwable.
     */
    public Request.Callbacks requestCallbacks = new Request.Callbacks() {

        // Success marks the uploaded sessions synced, resets the stored rate-limit start, releases the
        // feature configuration, then loads and uploads the next chunk.
        public void handleResponse(RequestResponse response) {
            sessionHandler.setStatus(SessionHandler.SYNC_STATUS_SYNCED);
            configurationProvider.setLastRequestStartedAt(0L);
            StateController config = ApmServiceLocator.getFeatureConfiguration();
            if (config != null) {
                config.release();
            }
            // Each new chunk starts its walk again from the "-1" start id, not from where the last
            // chunk stopped.
            syncNextSessionsChunk();
        }

        public void handleError(Throwable throwable) {
            // Rate limiting stores the period and stops syncing. Other errors end the chain and
            // are logged only when they have a message.
            if (throwable instanceof RateLimitedException) {
                onRateLimited((RateLimitedException) throwable);
            } else if (throwable != null && throwable.getMessage() != null) {
                logger.error(throwable.getMessage());
            }
        }

        @Override
        public void onFailed(Object o) {
            handleError(((Throwable) o));
        }

        @Override
        public void onSucceeded(Object o) {
            handleResponse(((RequestResponse) o));
        }
    };

    /**
     * True only when debug-mode sync is switched on in the settings and the app is in debug mode.
     * In shouldSync this skips the APM-enabled and interval checks.
     */
    private boolean isDebugSyncRequired() {
        if (configurationProvider.isDebugModeSyncEnabled() && ApmServiceLocator.createDebugUtils().isInDebugMode()) {
            return true;
        }
        return false;
    }

    private boolean isSyncIntervalElapsed() {
        // The interval is multiplied by 1000, so it is read as seconds against the millisecond
        // clock. With an interval of 60, a last sync at 1,000,000 ms and the time now at 1,060,000
        // ms, the gap of 60,000 meets 60,000, so the interval counts as elapsed.
        if (System.currentTimeMillis() - configurationProvider.getLastSyncTime() >= configurationProvider.getSyncInterval() * 1000L) {
            return true;
        }
        return false;
    }

    /**
     * Builds one upload chunk and keeps running totals of launches by type, network logs, UI
     * traces, slow and frozen frames, web view traces, fragments, spans and flows across the
     * sessions it walks.
     */
    private void syncNextSessionsChunk() {
        List<SessionCacheModel> sessionsToSync = new ArrayList<>();
        int hotLaunches = 0;
        int coldLaunches = 0;
        int warmLaunches = 0;
        int networkLogs = 0;
        int uiTraces = 0;
        int slowFrames = 0;
        int frozenFrames = 0;
        int fragments = 0;
        int spans = 0;
        int webViewTraces = 0;
        int appFlowScreens = 0;

        // Each lookup passes the id of the last accepted session, starting from "-1", so the walk
        // begins again on every call.
        String lastSyncedSessionId = "-1";
        SessionCacheModel session;
        do {
            session = loadNextSession(lastSyncedSessionId);
            if (session != null) {
                List<CacheRecord> appLaunches = session.getAppLaunches();
                if (appLaunches != null) {
                    for (CacheRecord launch : appLaunches) {
                        // Any name other than "warm" or "cold", null included, is counted as a hot
                        // launch.
                        if ("warm".equals(launch.getName())) {
                            warmLaunches += 1;
                        } else if ("cold".equals(launch.getName())) {
                            coldLaunches += 1;
                        } else {
                            hotLaunches += 1;
                        }
                    }
                }
                List logList = session.getNetworkLogs();
                // A null list counts as zero; traces, fragments, spans and flows follow the same
                // rule.
                int logCount = logList != null ? logList.size() : 0;

                networkLogs += logCount;

                List<ScreenLoadingCacheModel> traces = session.getScreenLoadingCacheModels();
                int traceCount = traces != null ? traces.size() : 0;

                uiTraces += traceCount;
                if (traces != null) {
                    for (ScreenLoadingCacheModel trace : traces) {
                        slowFrames += trace.getSlowRenderCount();

                        // Frozen frames, against the frozen-frames request limit.
                        frozenFrames += trace.getFrozenRenderCount();
                    }
                }

                webViewTraces += session.getWebViewCount();

                List frags = session.getFragments();
                int fragmentCount = frags != null ? frags.size() : 0;
                fragments += fragmentCount;

                List spanList = session.getSpans();
                int spanCount = spanList != null ? spanList.size() : 0;
                spans += spanCount;

                List flowList = session.getAppFlows();
                int flowCount = flowList != null ? flowList.size() : 0;
                appFlowScreens += flowCount;


                // The check runs after the session's counts are added and uses strict comparisons,
                // so a total may reach a limit but not pass it. With a network log limit of 100
                // and sessions holding 60 and 50 logs, the first session is kept at a total of 60;
                // the second brings the total to 110 and ends the chunk without being added. A
                // session that passes a limit on its own yields an empty chunk.
                if (hotLaunches > getAppLaunchLimit("hot") ||
                        coldLaunches > getAppLaunchLimit("cold") ||
                        warmLaunches > getAppLaunchLimit("warm") ||
                        networkLogs > configurationProvider.getNetworkLogsRequestLimit() ||
                        uiTraces > configurationProvider.getUiTracesRequestLimit() ||
                        slowFrames > configurationProvider.getSlowFramesRequestLimit() ||
                        frozenFrames > configurationProvider.getFrozenFramesRequestLimit() ||
                        fragments > configurationProvider.getFragmentsRequestLimit() ||
                        spans > getComposeSpansLimit() ||
                        webViewTraces > getWebViewTracesLimit() ||
                        appFlowScreens > getAppFlowLimit()
                ) {
                    //break because we reached the limit of per chunk
                    break;
                }
                // Only sessions within the limits are added and move the cursor forward. The loop
                // also ends when a lookup returns null.
                sessionsToSync.add(session);
                lastSyncedSessionId = session.getId();
            }
        } while (session != null);

        // An empty list sends nothing. It only stamps the last sync time if an upload has already
        // started.
        uploadSessions(sessionsToSync);
        logger.debug("syncNextSessionsChunk: " + sessionsToSync.size());
    }

    /**
     * This helper and the web view and app flow helpers each fall back to a limit of 200 when
     * their configuration is null.
     */
    private int getComposeSpansLimit() {
        ComposeSpanConfig config = getComposeSpansConfiguration();
        if (config != null)
            return config.getMaxSpans();
        else return 200;
    }

    private int getWebViewTracesLimit() {
        TraceConfigurations config = ApmServiceLocator.getWebViewTraceConfiguration();
        if (config != null)
            return config.getRequestLimit();
        else return 200;
    }

    private int getAppFlowLimit() {
        AppFlowConfiguration config = getAppFlowConfiguration();
        if (config != null)
            return config.getRequestLimit();
        else return 200;
    }

    private static AppFlowConfiguration getAppFlowConfiguration() {
        return AppFlowServiceProvider.INSTANCE.getConfiguration();
    }

    /**
     * Launch limits are read per type, using the same "hot", "cold" and "warm" names as the
     * counts.
     */
    private long getAppLaunchLimit(String launchType) {
        return configurationProvider.getAppLaunchesRequestLimit(launchType);
    }

    /**
     * Fills a session in place from each handler by its id, then lets the session mapping update
     * it. The session cache, span and fragment handlers may be null and are then skipped; the
     * launch, network log and UI trace handlers must be present.
     */
    private void attachSessionData(SessionCacheModel session) {
        if (session != null) {
            String id = session.getId();
            if (sessionCacheHandler != null) {
                session.setLayoutBounds(sessionCacheHandler.getSessionCache(id));
            }
            session.setAppLaunches(appLaunchHandler.getAppLaunches(id));
            session.setNetworkLogs(networkLogHandler.getNetworkLogs(id));
            session.setScreenLoadingCacheModels(uiTraceCacheHandler.getUiTraces(id));

            ComposeSpanHandler composeSpanHandler = getComposeSpansHandler();
            if (composeSpanHandler != null)
                session.setSpans(composeSpanHandler.getSpans(id));

            if (fragmentHandler != null)
                session.setFragments(fragmentHandler.getFragments(id));

            // Resolves to the static two-argument overload, so this is not a recursive call.
            attachSessionData(session, id);
        }
    }

    /**
     * Does nothing when the app flow provider has no session mapping.
     */
    private static void attachSessionData(SessionCacheModel session, String id) {
        SessionCacheUpdater mapping = getSessionsMapping();
        if (mapping != null)
            mapping.updateSession(id, session);
    }

    private static SessionCacheUpdater getSessionsMapping() {
        return AppFlowServiceProvider.INSTANCE.getSessionMapping();
    }

    @Override
    public void syncIfRequired() {
        if (shouldSync()) {
            syncSessions();
        }
    }

    @Override
    public void syncIfNeeded(boolean isForceSync) {
        // A forced sync skips shouldSync entirely, including the sessions-sync switch.
        if (isForceSync || shouldSync()) {
            syncSessions();
        }
    }

    @Override
    public boolean shouldSync() {
        // Sessions sync is required. After that, either APM enabled with the interval elapsed, or a
        // debug sync, triggers a sync.
        if (!configurationProvider.isSessionsSyncEnabled()) {
            //No sync if its disabled
            return false;
        }
        if ((configurationProvider.isApmEnabled() &&
                isSyncIntervalElapsed())||
                isDebugSyncRequired()) {
            return true;
        }
        return false;
    }

    /**
     * Sessions from getSessionsToSync are uploaded together without the per-chunk limits. The
     * chunked walk of ended sessions starts only when there are none. The list must not be null.
     */
    public void syncSessions() {
        List<SessionCacheModel> sessions = sessionHandler.getSessionsToSync();

        if (!sessions.isEmpty()) {
            for (SessionCacheModel session : sessions) {
                attachSessionData(session);
            }
            uploadSessions(sessions);
        } else {
            syncNextSessionsChunk();
        }
    }

    /**
     * A null result ends the chunk loop; data is attached only to a session that was found.
     */
    private SessionCacheModel loadNextSession(String lastSyncedSessionId) {
        SessionCacheModel session = sessionHandler.getNextEndedSession(lastSyncedSessionId);
        if (session != null) {
            attachSessionData(session);
        }
        return session;
    }


    private void onRateLimited(RateLimitedException exp) {
        // The retry period is stored through setRateLimitPeriod before the sync stops.
        configurationProvider.setRateLimitPeriod(exp.getPeriod());
        handleRateLimit();
    }

    private void uploadSessions(List<SessionCacheModel> sessions) {
        // The sessions are marked as in an upload before uploading: they are not offered again, and
        // a failed upload leaves them to getSessionsToSync.
        if (!sessions.isEmpty()) {
            syncInProgress = true;
            List<String> ids = new ArrayList<>();
            for (SessionCacheModel session : sessions) {
                ids.add(session.getId());
            }
            sessionHandler.updateStatus(ids, SessionHandler.SYNC_STATUS_SYNCING);
            if (configurationProvider.isSessionsSyncEnabled()) {
                logger.debug("SDK will send APM sessions on legacy APM sessions URL");
            }
            // While rate limited, the chunk is not uploaded.
            if (configurationProvider.isRateLimited())
                handleRateLimit();
            else {
                // The request start time is stored just before the upload and set back to 0 on
                // success.
                configurationProvider.setLastRequestStartedAt(System.currentTimeMillis());
                sessionsUploader.upload(sessions, requestCallbacks);
            }
        } else if (syncInProgress) {
            // An empty chunk after an upload has started records the current time as the last sync
            // time, which restarts the interval that isSyncIntervalElapsed checks.
            configurationProvider.setLastSyncTime(System.currentTimeMillis());
        }
    }

    private void handleRateLimit() {
        // The sessions of the chunk wait for a later sync.
        logRateLimitMessage();
        // syncInProgress keeps its value here.
        sessionHandler.setStatus(SessionHandler.SYNC_STATUS_READY);
    }

    private void logRateLimitMessage() {
        // The format fills in "APM", giving "You've reached the maximum number of requests in
        // APM."
        logger.warn(String.format("You've reached the maximum number of requests in %s.", "APM"));
    }

    /**
     * Either lookup may return null. The callers here treat null as no span handler, or as the
     * default limit of 200.
     */
    public static ComposeSpanHandler getComposeSpansHandler() {
        return ComposeSpansServiceLocator.INSTANCE.getSpanHandler();
    }

    public static ComposeSpanConfig getComposeSpansConfiguration() {
        return ComposeSpansServiceLocator.INSTANCE.getConfigurations();
    }
}
