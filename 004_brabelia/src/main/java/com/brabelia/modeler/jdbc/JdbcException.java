package com.brabelia.modeler.jdbc;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/**
 * A problem with finding JDBC drivers or reading a source's metadata.
 */
public class JdbcException extends CoreException {

    private static final long serialVersionUID = 1L;

    /**
     * The status carries the severity, the message and any underlying exception; getStatus returns
     * it.
     */
    public JdbcException( IStatus status ) {
        super(status);
    }

}
