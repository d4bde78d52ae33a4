// Stands in for the core SDK: gives the id of the current app launch.
package ai.belmetor.library;

public interface SpanIDProvider {
    String getSpanId();
}
