package ai.belmetor.apm.compose.compose_spans.handler;

import ai.belmetor.apm.compose.compose_spans.model.ComposeSpanEntity;

import java.util.List;

/**
 * Saves and reads compose spans by session id. It also offers clearAll and flush.
 */
public interface ComposeSpanHandler {

    void saveSpan(ComposeSpanEntity span, String sessionId);

    List<ComposeSpanEntity> getSpans(String sessionId);

    void clearAll();

    void flush();
}
