package com.brabelia.metamodels.db.model.component;

import com.brabelia.common.queue.WorkerPool;
import com.brabelia.core.interceptor.Interceptor;

/**
 * Hands each command to the model worker pool, where a model processor runs it.
 */
class ModelShreddingInterceptor implements Interceptor {

    private final WorkerPool modelPool;

    ModelShreddingInterceptor(MetabaseRepositoryShredderConfigSource config, WorkerPool modelPool, WorkerPool statementPool) {
        this.modelPool = modelPool;
    }

    public void invoke(Object command) {
        // Only queues the command and returns; this caller never sees how the command ends.
        modelPool.addWork(command);
    }
}
