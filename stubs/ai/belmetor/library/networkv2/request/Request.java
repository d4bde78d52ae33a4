// Stands in for the core SDK: request callbacks of the core network layer.
package ai.belmetor.library.networkv2.request;

public final class Request {
    private Request() {
    }

    public interface Callbacks<S, F> {
        void onSucceeded(S response);

        void onFailed(F error);
    }
}
