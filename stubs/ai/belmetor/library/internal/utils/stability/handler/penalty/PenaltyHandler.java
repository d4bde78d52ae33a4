// Stands in for the core SDK: what an ExceptionHandler does with a caught exception.
package ai.belmetor.library.internal.utils.stability.handler.penalty;

public interface PenaltyHandler {
    void handle(Throwable throwable);
}
