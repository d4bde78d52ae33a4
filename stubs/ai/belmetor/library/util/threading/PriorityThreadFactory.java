// Stands in for the core SDK: makes named daemon threads of one priority.
package ai.belmetor.library.util.threading;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityThreadFactory implements ThreadFactory {
    private final String name;
    private final int priority;
    private final AtomicInteger count = new AtomicInteger();

    public PriorityThreadFactory(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
        thread.setPriority(priority);
        thread.setDaemon(true);
        return thread;
    }
}
