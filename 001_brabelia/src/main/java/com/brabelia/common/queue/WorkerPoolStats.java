package com.brabelia.common.queue;

import java.io.Serializable;

/**
 * The statistics of a worker pool at one moment.
 */
public class WorkerPoolStats implements Serializable {

    /**
     * A fixed value, so serialized stats stay readable after this class is rebuilt.
     */
    private static final long serialVersionUID = 1L;
}
