package com.brabelia.metamodels.db.model.component;

import com.brabelia.metamodels.db.model.DBModelPlugin;

import org.eclipse.core.runtime.IStatus;

/**
 * Requeues, at start, the requests that a stopped run left in the shredding queue.
 */
class StartupQueueingThread extends Thread {

    private final MetabaseRepositoryShredderComponent component;

    StartupQueueingThread(MetabaseRepositoryShredderComponent component) {
        super("StartupQueueingThread"); //$NON-NLS-1$
        this.component = component;
        // A daemon thread, so a requeue still running does not keep the JVM from exiting.
        setDaemon(true);
    }

    public void run() {
        try {
            component.requeueModels();
        } catch (Exception e) {
            DBModelPlugin.Util.log(IStatus.ERROR, e, DBModelPlugin.Util.getString("StartupQueueingThread.Unable_to_requeue_models")); //$NON-NLS-1$
        }
    }
}
