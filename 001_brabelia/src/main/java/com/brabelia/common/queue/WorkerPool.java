package com.brabelia.common.queue;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A named pool of at most <code>maxSize</code> threads that run the work added to it, each
 * through its own worker from the factory. Idle threads end after <code>keepAlive</code> ms; until
 * then they keep the program running, so that work under way is finished.
 */
public class WorkerPool {

    private final ThreadPoolExecutor executor;
    private final AtomicInteger pending = new AtomicInteger();
    /**
     * Holds one worker per thread, created on that thread's first task.
     */
    private final ThreadLocal workers;

    public WorkerPool(final String name, final WorkerFactory factory, int maxSize, long keepAlive) {
        this.workers = new ThreadLocal() {
            protected Object initialValue() {
                return factory.createWorker();
            }
        };
        final AtomicInteger count = new AtomicInteger();
        ThreadFactory threads = new ThreadFactory() {
            public Thread newThread(Runnable r) {
                return new Thread(r, name + "-" + count.incrementAndGet()); //$NON-NLS-1$
            }
        };
        // A size below 1 becomes 1, and a keepAlive below 1 ms becomes 1 ms.
        int size = Math.max(1, maxSize);
        // Core and maximum size are equal because, with an unbounded queue, the pool never grows
        // past its core size.
        this.executor = new ThreadPoolExecutor(size, size, Math.max(1, keepAlive), TimeUnit.MILLISECONDS, new LinkedBlockingQueue(), threads);
        // Lets core threads end when idle too, so an idle pool holds no threads.
        this.executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Queues the work; the returned Future ends when a worker has processed it, and gives its
     * failure.
     */
    public Future addWork(final Object work) {
        // Counted before submitting, so hasWork is already true when addWork returns.
        pending.incrementAndGet();
        return executor.submit(new Callable() {
            public Object call() throws Exception {
                try {
                    ((WorkerFactory.Worker)workers.get()).process(work);
                    return null;
                } finally {
                    // Decremented even when the worker throws. The exception is carried by the
                    // returned Future.
                    pending.decrementAndGet();
                }
            }
        });
    }

    /**
     * @return true while work is queued or being processed
     */
    public boolean hasWork() {
        return pending.get() > 0;
    }

    public void shutdown() {
        executor.shutdown();
    }
}
