package ai.belmetor.apm.networkinterception.external_network_trace;

import ai.belmetor.apm.di.DependencyProvider;

import java.util.Random;

public final class TraceIdGenerator implements DependencyProvider<Long> {

    /*
     * Generates a non-zero random unsigned 32-bit value.
     */
    @Override
    public Long invoke() {
        int uInt = new Random().nextInt();
        if (uInt == 0) {
            // Avoid returning zero, if the random int is zero, then add 1
            uInt = uInt + 1;
        }
        // Masking reads the int as unsigned, so -1 becomes 4294967295; results span 1 to
        // 4294967295.
        return uInt & 0xFFFFFFFFL;
    }
}
