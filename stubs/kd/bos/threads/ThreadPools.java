// Stand-in for the host platform: thread pool factory; keeps every submitted task so callers can wait.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class ThreadPools {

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
                    e.getCause().printStackTrace();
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
