/*
 * Builds an entry's full path by walking up its chain of parents, one query per level. Each level
 * is looked up by the two long parts of its UUID, and its name is put in front of the path built
 * so far. The walk stops when a row has no parent. The result takes the command's ID and version
 * and gets the path, plus a name cut from the path's last segment.
 */
package com.brabelia.metabase.repository.jdbc.commands;

import com.brabelia.core.id.UUID;
import com.brabelia.core.util.SqlResourceBundle;
import com.brabelia.metabase.repository.RepositoryParameters;
import com.brabelia.metabase.repository.RepositoryPlugin;
import com.brabelia.metabase.repository.internal.interceptor.JdbcConnectionContext;
import com.brabelia.metabase.repository.results.RepositoryResult;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.eclipse.core.runtime.IStatus;

/**
 * Finds the path of an ENTRIES entry by its ID: the names of the entry and its parents, from the
 * top, each after a '/'.
 */
public class GetItemPathByIdCommand extends AbstractJdbcCommand {

    protected GetItemPathByIdCommand(SqlResourceBundle bundle, RepositoryParameters parameters, JdbcConnectionContext connectionContext) {
        super(bundle, parameters, connectionContext);
    }

    public boolean canExecute() {
        // The instanceof test fails for null as well, so both a missing ID and a non-UUID ID end
        // up here with code 1.
        if (!(params.getId() instanceof UUID)) {
            updateStatus(IStatus.ERROR, 1, RepositoryPlugin.Util.getString("GetItemPathByIdCommand.RepositoryParams_ID_may_not_be_null"), null); //$NON-NLS-1$
            return false;
        }
        return true;
    }

    public RepositoryResult execute() {
        // execute repeats the check itself, so callers need not call canExecute first.
        if (!canExecute()) {
            return result;
        }
        UUID id = (UUID)params.getId();
        StringBuffer path = new StringBuffer();
        try {
            PreparedStatement statement = getConnection().prepareStatement(getBundle().getString("GetItemPathByIdCommand.SelectEntry")); //$NON-NLS-1$
            try {
                Long part1 = Long.valueOf(UUID.getPart1(id));
                Long part2 = Long.valueOf(UUID.getPart2(id));
                // The parent columns are read with getObject(..., Long.class), which gives null
                // for SQL NULL, so a row without a parent ends the loop. Only part1 is tested.
                while (part1 != null) {
                    statement.setLong(1, part1.longValue());
                    statement.setLong(2, part2.longValue());
                    ResultSet rs = statement.executeQuery();
                    // If the entry, or any parent along the chain, has no row, the partial path is
                    // dropped and code 2 is reported.
                    if (!rs.next()) {
                        updateStatus(IStatus.ERROR, 2, RepositoryPlugin.Util.getString("GetItemPathByIdCommand.No_entry_with_the_ID", id), null); //$NON-NLS-1$
                        return result;
                    }
                    // Each level is put in front of the path. For entry c under b under a, the
                    // path goes "/c", then "/b/c", then "/a/b/c".
                    path.insert(0, rs.getString(1)).insert(0, '/');
                    part1 = rs.getObject(2, Long.class);
                    part2 = rs.getObject(3, Long.class);
                    rs.close();
                }
            } finally {
                // Runs on every exit, including the early return inside the loop.
                statement.close();
            }
        } catch (SQLException e) {
            // Any SQL failure is reported as code 3 with the exception attached, and no ID or path
            // is set.
            updateStatus(IStatus.ERROR, 3, e.getMessage(), e);
            return result;
        }
        result.setID(id);
        result.setPath(path.toString());
        // Takes the text after the last '/'. For "/a/b/c" the name is "c".
        result.setName(path.substring(path.lastIndexOf("/") + 1)); //$NON-NLS-1$
        result.setVersion(params.getVersion());
        return result;
    }

    public String getCommandName() {
        return RepositoryPlugin.Util.getString("GetItemPathByIdCommand.GetItemPathByIdCommand"); //$NON-NLS-1$
    }
}
