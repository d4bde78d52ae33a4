/*
 * Contract for storing compose spans keyed by composable name, counting them, trimming to a kept
 * count, and clearing or flushing.
 */
package ai.belmetor.apm.compose.compose_spans.handler;

import ai.belmetor.apm.compose.compose_spans.model.ComposeSpanEntity;

import java.util.List;

public interface ComposeSpanStorage {

    long insertSpan(ComposeSpanEntity span, String composableName);

    List getSpans(String composableName);

    int countSpans(String composableName, int limit);

    void trimSpans(int keepCount);

    void clearAll();

    void flush();
}
