package com.brabelia.common.queue;

/**
 * Makes the workers of a worker pool: each thread of the pool gets its own.
 */
public interface WorkerFactory {

    /**
     * Called once per pool thread, so a worker is never shared between threads.
     */
    Worker createWorker();

    /**
     * Does one piece of work handed to the pool.
     */
    interface Worker {
        void process(Object work) throws Exception;
    }
}
