package ai.belmetor.apm.networkinterception.external_network_trace;

import ai.belmetor.apm.di.DependencyProvider;

import java.util.Random;

public final class SpanIdGenerator implements DependencyProvider<Long> {

    /*
     * Generates a non-zero random 64-bit value, the parent id of a W3C traceparent header.
     */
    @Override
    public Long invoke() {
        long id = new Random().nextLong();
        return id == 0 ? 1 : id;
    }
}
