package com.brabelia.modeler.jdbc.metadata.impl;

import com.brabelia.modeler.jdbc.JdbcImportSettings;

import java.util.Iterator;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.runtime.Path;

/**
 * Applies the selections of a source's {@link JdbcImportSettings} to the node tree of a
 * {@link JdbcDatabaseImpl}: each node whose path is one of the excluded object paths, or matches
 * one as a regular expression (ignoring case, with or without the leading '/'), is unselected, and
 * its descendants are not visited.
 */
public class ImportSettingsSelectionVisitor {

    private final JdbcImportSettings settings;

    public ImportSettingsSelectionVisitor( JdbcImportSettings settings ) {
        this.settings = settings;
    }

    /**
     * @return true if the node's children are to be visited: while there are exclusions, and the
     * node is not excluded
     */
    public boolean visit( JdbcNodeImpl node ) {
        // With no excluded paths, the traversal stops at the first node visited and nothing is
        // unselected.
        if (settings.getExcludedObjectPaths().isEmpty()) {
            return false;
        }
        String path = node.getPath().toString();
        for (Iterator iter = settings.getExcludedObjectPaths().iterator(); iter.hasNext();) {
            // Normalizes each entry, e.g. "CAT/SCH/" becomes "/CAT/SCH", so that it compares with
            // node paths.
            String excluded = new Path((String)iter.next()).removeTrailingSeparator().makeAbsolute().toString();
            // The literal comparison comes first, so a path containing characters such as '.' or
            // '$' still matches itself.
            if (excluded.equalsIgnoreCase(path) || matches(excluded, path)) {
                node.setSelected(false);
                return false;
            }
        }
        return true;
    }

    /**
     * An entry that is not a valid regular expression matches only literally.
     */
    private static boolean matches( String regex,
                                    String path ) {
        try {
            return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(path).matches();
        } catch (PatternSyntaxException e) {
            return false;
        }
    }

}
