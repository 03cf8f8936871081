// Stand-in for the host platform: a pool of real (daemon) threads; each task runs under a request context.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(String name, int maxSize) {
        AtomicInteger count = new AtomicInteger();
        ThreadPoolExecutor pool = new ThreadPoolExecutor(maxSize, maxSize, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), task -> {
                    Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                });
        pool.allowCoreThreadTimeOut(true);
        this.executor = pool;
    }

    /** Runs the task under the caller's current context. */
    public void execute(Runnable task) {
        execute(task, RequestContext.get());
    }

    public void execute(Runnable task, RequestContext ctx) {
        ThreadPools.track(executor.submit(() -> {
            RequestContext.set(ctx);
            try {
                task.run();
            } finally {
                RequestContext.set(null);
            }
        }));
    }
}
