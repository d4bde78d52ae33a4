package ai.belmetor.apm.compose.compose_spans.handler;

import ai.belmetor.apm.compose.compose_spans.model.ComposeSpanEntity;

import java.util.List;

/**
 * Storage for compose spans, keyed by session id. trimSessionSpans keeps the newest spans of a session
 * up to the limit and returns how many it dropped; trimSpans takes the number of spans to keep in
 * the whole store; flush drops the spans saved with no session.
 */
public interface ComposeSpansCacheHandler {

    long insertSpan(ComposeSpanEntity span, String sessionId);

    List<ComposeSpanEntity> getSpans(String sessionId);

    int trimSessionSpans(String sessionId, int limit);

    void trimSpans(int keepCount);

    void clearAll();

    void flush();
}
