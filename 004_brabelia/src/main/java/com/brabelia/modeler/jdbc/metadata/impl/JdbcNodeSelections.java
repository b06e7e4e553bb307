package com.brabelia.modeler.jdbc.metadata.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.IPath;

/**
 * The selection state of the nodes of one {@link JdbcDatabaseImpl}: the nodes selected or
 * unselected by path. A node without a state of its own has the state of its nearest ancestor that
 * has one, and is unselected when none has.
 */
public class JdbcNodeSelections {

    private final Map states = new HashMap();

    public JdbcNodeSelections() {
    }

    void setSelected( IPath path,
                      boolean selected ) {
        // Replaces any earlier state of this path; states set on deeper paths stay.
        states.put(path, Boolean.valueOf(selected));
    }

    boolean isSelected( JdbcNodeImpl node ) {
        // For example, with "/C" selected and "/C/S" unselected, "/C/S/T" is unselected and "/C/T"
        // is selected.
        for (JdbcNodeImpl n = node; n != null; n = n.getParent()) {
            Boolean state = (Boolean)states.get(n.getPath());
            if (state != null) {
                return state.booleanValue();
            }
        }
        return false;
    }

    /**
     * @return true if the node is selected or a node below it was selected
     */
    boolean containsSelection( JdbcNodeImpl node ) {
        if (isSelected(node)) {
            return true;
        }
        for (Iterator iter = states.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry)iter.next();
            // isPrefixOf also holds for equal paths, and only selected states count. Each call
            // scans all states.
            if (((Boolean)entry.getValue()).booleanValue() && node.getPath().isPrefixOf((IPath)entry.getKey())) {
                return true;
            }
        }
        return false;
    }

}
