package com.brabelia.core.collection;

import java.util.LinkedList;

/**
 * A stack that is not synchronized. Unlike LinkedList, pop returns null when the stack is empty,
 * as peek does.
 */
public class NonSynchronizedStack extends LinkedList {

    private static final long serialVersionUID = 1L;

    public Object pop() {
        // Checks first because LinkedList.pop throws NoSuchElementException when the list is
        // empty.
        return isEmpty() ? null : super.pop();
    }
}
