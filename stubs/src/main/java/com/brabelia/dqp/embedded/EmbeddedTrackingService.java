/*
 * STAND-IN. Part of the stand-in for the embedded query engine, which can't be had here: the
 * transaction audit keeps its records in memory.
 */
package com.brabelia.dqp.embedded;

import com.brabelia.dqp.service.TrackingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records each transaction step it is asked to, as one line of its fields separated by spaces.
 */
public class EmbeddedTrackingService implements TrackingService {

    private final boolean recordTxn;
    private final List records = Collections.synchronizedList(new ArrayList());

    public EmbeddedTrackingService(boolean recordTxn) {
        this.recordTxn = recordTxn;
    }

    public boolean willRecordTxn() {
        return recordTxn;
    }

    public void log(String txnID, short txnPoint, short cmdPoint, String connectionID, String userName, String vdbName, String vdbVersion) {
        records.add(txnID + " " + txnPoint + " " + cmdPoint + " " + connectionID + " " + userName + " " + vdbName + " " + vdbVersion); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    }

    /**
     * @return the records, oldest first
     */
    public List getRecords() {
        return records;
    }
}
