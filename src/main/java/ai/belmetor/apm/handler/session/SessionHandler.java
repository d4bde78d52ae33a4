package ai.belmetor.apm.handler.session;

import ai.belmetor.apm.cache.model.SessionCacheModel;
import ai.belmetor.library.model.common.Session;

import java.util.List;

/**
 * The APM sessions: one per core session, the running one and those waiting to be synced.
 */
public interface SessionHandler {
    /** Not synced yet; offered for sync once the session has ended. */
    int SYNC_STATUS_READY = 0;
    /** In an upload that has not been confirmed yet. */
    int SYNC_STATUS_SYNCING = 1;
    /** Uploaded; never offered again. */
    int SYNC_STATUS_SYNCED = 2;

    /** The running APM session, or null before the first core session. */
    Session getCurrentSession();

    /** The core session the running APM session belongs to. */
    Session getCurrentCoreSession();

    String getCurrentSessionId();

    /** The id of the APM session whose own id or core session id is the given one. */
    String findSessionId(String sessionId);

    /** Ends the running APM session, opens one for the given core session and tells the observers. */
    void startSession(String coreSessionId);

    void markCurrentSessionCrashed();

    /** Sessions left in an unconfirmed upload; they go up again as one batch. */
    List<SessionCacheModel> getSessionsToSync();

    /** The first ended session after the given id ("-1" for the first) that is ready to sync. */
    SessionCacheModel getNextEndedSession(String afterId);

    /** The APM sessions of the given core sessions. */
    List<SessionCacheModel> getSessionsOfCoreSessions(List<String> coreSessionIds);

    void updateStatus(List<String> ids, int status);

    /** Gives every session of the unconfirmed upload the given status. */
    void setStatus(int status);
}
