// Stands in for the core SDK: runs the tasks of one key one at a time, in submission order.
package ai.belmetor.library.util.threading;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class OrderedExecutor {
    private final Executor pool;
    private final Map<String, ArrayDeque<Runnable>> queues = new HashMap<>();

    OrderedExecutor(Executor pool) {
        this.pool = pool;
    }

    public void execute(String key, Runnable task) {
        synchronized (queues) {
            ArrayDeque<Runnable> queue = queues.get(key);
            if (queue != null) {
                queue.add(task);
                return;
            }
            queues.put(key, new ArrayDeque<>());
        }
        pool.execute(() -> drain(key, task));
    }

    private void drain(String key, Runnable first) {
        Runnable task = first;
        while (task != null) {
            try {
                task.run();
            } catch (Throwable ignored) {
                // A failing task does not stop the queue.
            }
            synchronized (queues) {
                task = queues.get(key).poll();
                if (task == null) queues.remove(key);
            }
        }
    }
}
