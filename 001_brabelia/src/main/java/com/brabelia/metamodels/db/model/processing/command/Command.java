package com.brabelia.metamodels.db.model.processing.command;

import com.brabelia.metamodels.db.model.exception.ProcessingException;

/**
 * What the shredder does for one request: add, delete or update a model.
 */
public interface Command {

    /**
     * Failures are reported as ProcessingException, though unchecked exceptions can also escape.
     */
    void execute() throws ProcessingException;
}
