/*
 * STAND-IN. Part of the stand-in for the product's SQL parser and resolver, which can't be had
 * here: a batch writes to every model that one of its commands writes to.
 */
package com.brabelia.query.sql.lang;

import com.brabelia.query.metadata.QueryMetadataInterface;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Commands sent together as one batch.
 */
public class BatchedUpdateCommand extends Command {

    private final List updateCommands;

    public BatchedUpdateCommand(List updateCommands) {
        super(TYPE_BATCHED_UPDATE, null);
        this.updateCommands = updateCommands;
    }

    public List getUpdateCommands() {
        return updateCommands;
    }

    protected Set updatedModels(QueryMetadataInterface metadata) {
        Set models = new HashSet();
        for (int i = 0; i < updateCommands.size(); i++) {
            models.addAll(((Command) updateCommands.get(i)).updatedModels(metadata));
        }
        return models;
    }
}
