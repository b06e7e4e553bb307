package com.brabelia.metamodels.db.model.processing.status;

import com.brabelia.metamodels.db.model.DBModelPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Tells that a request reached a new state; the code is the state (2 running, 4 done, 5 failed,
 * 6 to be retried).
 */
public class StateChangeEvent extends Status {

    public StateChangeEvent(int state, String message) {
        // Only state 5 gives ERROR; every other code, known or not, gives INFO. The state itself
        // is the status code.
        super(state == 5 ? IStatus.ERROR : IStatus.INFO, DBModelPlugin.PLUGIN_ID, state, message, null);
    }
}
