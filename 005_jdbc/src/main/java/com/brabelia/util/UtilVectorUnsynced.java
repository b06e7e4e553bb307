package com.brabelia.util;

import java.util.ArrayList;

/**
 * A list for one thread's use, with the Vector-style names the protocol layers call.
 */
public class UtilVectorUnsynced extends ArrayList {

    /**
     * Same as add, but unlike in Vector nothing is synchronized, so a list shared across threads
     * needs outside locking.
     */
    public void addElement(Object o) {
        add(o);
    }
}
