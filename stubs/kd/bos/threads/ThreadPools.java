// Stand-in for the host platform: thread pool factory; keeps every submitted task so callers can wait.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {

    private static final Log LOG = LogFactory.getLog(ThreadPools.class);

    private static final List<Future<?>> PENDING = new ArrayList<>();

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return new ThreadPool(name, maxSize);
    }

    /** Waits until every task submitted to any pool (including tasks they submit) has finished. */
    public static void awaitAll() {
        while (true) {
            List<Future<?>> tasks;
            synchronized (PENDING) {
                if (PENDING.isEmpty()) {
                    return;
                }
                tasks = new ArrayList<>(PENDING);
                PENDING.clear();
            }
            for (Future<?> task : tasks) {
                try {
                    task.get();
                } catch (ExecutionException e) {
                    LOG.error("background task failed", e.getCause());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    static void track(Future<?> task) {
        synchronized (PENDING) {
            PENDING.add(task);
        }
    }
}
