/*
 * STAND-IN. Part of the stand-in for the product's SQL parser and resolver, which can't be had
 * here: resolving checks that each group a command writes to is in one model of the VDB.
 */
package com.brabelia.query.resolver;

import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.sql.lang.BatchedUpdateCommand;
import com.brabelia.query.sql.lang.Command;

import java.util.List;

/**
 * Resolves parsed commands against the metadata of their VDB.
 */
public final class QueryResolver {

    private QueryResolver() {
    }

    public static void resolveCommand(Command command, QueryMetadataInterface metadata) throws QueryResolverException {
        if (command instanceof BatchedUpdateCommand) {
            List commands = ((BatchedUpdateCommand) command).getUpdateCommands();
            for (int i = 0; i < commands.size(); i++) {
                resolveCommand((Command) commands.get(i), metadata);
            }
        } else if (command.getType() == Command.TYPE_SQL) {
            throw new QueryResolverException("The command is not parsed"); //$NON-NLS-1$
        } else if (command.getGroup() != null && metadata.getModelName(command.getGroup()) == null) {
            throw new QueryResolverException("Group does not exist: " + command.getGroup()); //$NON-NLS-1$
        }
    }
}
