// Stands in for the core SDK: the SDK's executors.
package ai.belmetor.library.util.threading;

import android.os.Handler;
import android.os.Looper;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PoolProvider {
    private static final PoolProvider INSTANCE = new PoolProvider();
    private static final Map<String, ExecutorService> singleThreadExecutors = new ConcurrentHashMap<>();
    private final ThreadPoolExecutor backgroundExecutor;
    private final OrderedExecutor orderedExecutor;
    private final Executor mainThreadExecutor = PoolProvider::postMainThreadTask;

    private PoolProvider() {
        int threads = Math.max(4, Runtime.getRuntime().availableProcessors());
        backgroundExecutor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), new PriorityThreadFactory("core-background", Thread.NORM_PRIORITY));
        backgroundExecutor.allowCoreThreadTimeOut(true);
        orderedExecutor = new OrderedExecutor(backgroundExecutor);
    }

    public static PoolProvider getInstance() {
        return INSTANCE;
    }

    /** Runs the task on the main thread, through the main Looper. */
    public static void postMainThreadTask(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Tasks of the same key run one at a time, in order, on a worker thread without a Looper. */
    public static void postOrderedIOTask(String key, Runnable runnable) {
        INSTANCE.orderedExecutor.execute(key, runnable);
    }

    public static Executor getSyncExecutor() {
        return getSingleThreadExecutor("core-sync");
    }

    /** The same serial executor for the same name. */
    public static Executor getSingleThreadExecutor(String name) {
        return singleThreadExecutors.computeIfAbsent(name,
                key -> Executors.newSingleThreadExecutor(new PriorityThreadFactory(key, Thread.NORM_PRIORITY)));
    }

    public ThreadPoolExecutor getBackgroundExecutor() {
        return backgroundExecutor;
    }

    public Executor getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    public OrderedExecutor getOrderedExecutor() {
        return orderedExecutor;
    }
}
