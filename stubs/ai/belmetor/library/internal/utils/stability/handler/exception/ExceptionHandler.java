// Stands in for the core SDK: runs risky code and hands failures to a penalty instead of throwing.
package ai.belmetor.library.internal.utils.stability.handler.exception;

import ai.belmetor.library.internal.utils.stability.handler.penalty.PenaltyHandler;
import java.util.concurrent.Callable;

public class ExceptionHandler {
    private PenaltyHandler penalty;

    public ExceptionHandler withPenalty(PenaltyHandler penalty) {
        this.penalty = penalty;
        return this;
    }

    public void execute(Runnable runnable) {
        try {
            runnable.run();
        } catch (Throwable t) {
            penalize(t);
        }
    }

    /** Returns the result, or null when the call failed. */
    public <T> T executeAndGet(Callable<T> callable) {
        try {
            return callable.call();
        } catch (Throwable t) {
            penalize(t);
            return null;
        }
    }

    private void penalize(Throwable t) {
        if (penalty != null) penalty.handle(t);
    }
}
