package com.brabelia.jdbc.base;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a result set, numbered from 1 as in JDBC.
 */
public class BaseColumns {

    private List columns = new ArrayList();

    public void add(BaseColumn column) {
        columns.add(column);
    }

    /**
     * Returns the column of the given number, the first being 1.
     */
    public BaseColumn get(int index) {
        // One-based, so get(1) is the first column. Passing 0 or size()+1 throws
        // IndexOutOfBoundsException from the list.
        return (BaseColumn)columns.get(index - 1);
    }

    public int size() {
        return columns.size();
    }
}
