package com.brabelia.metamodels.db.model.processing;

import com.brabelia.common.queue.WorkerFactory;
import com.brabelia.metamodels.db.model.DBModelPlugin;
import com.brabelia.metamodels.db.model.processing.command.Command;

import org.eclipse.core.runtime.IStatus;

/**
 * Makes the workers of the model pool: each runs the commands handed to it.
 */
public class ModelProcessorFactory implements WorkerFactory {

    public Worker createWorker() {
        return new Worker() {
            public void process(Object work) {
                try {
                    ((Command)work).execute();
                } catch (Throwable t) {
                    // The log text is null for a throwable without a message.
                    DBModelPlugin.Util.log(IStatus.ERROR, t, t.getMessage());
                }
            }
        };
    }
}
