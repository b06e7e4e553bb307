/*
 * STAND-IN. Part of the stand-in for the product's SQL parser and resolver, which can't be had
 * here: a command knows only its type and the group it writes to.
 */
package com.brabelia.query.sql.lang;

import com.brabelia.query.metadata.QueryMetadataInterface;

import java.util.HashSet;
import java.util.Set;

/**
 * A parsed command.
 */
public class Command {

    public static final int TYPE_QUERY = 1;
    public static final int TYPE_INSERT = 2;
    public static final int TYPE_UPDATE = 3;
    public static final int TYPE_DELETE = 4;
    /** Command text not parsed yet (SQLQuery). */
    public static final int TYPE_SQL = 5;
    public static final int TYPE_BATCHED_UPDATE = 9;

    private final int type;
    private final String group;

    /**
     * @param group the group that an insert, update or delete writes to; null for the others
     */
    public Command(int type, String group) {
        this.type = type;
        this.group = group;
    }

    public int getType() {
        return type;
    }

    public String getGroup() {
        return group;
    }

    /**
     * @return how many models the command writes to
     */
    public int updatingModelCount(QueryMetadataInterface metadata) {
        return updatedModels(metadata).size();
    }

    /**
     * @return the names of the models the command writes to
     */
    protected Set updatedModels(QueryMetadataInterface metadata) {
        Set models = new HashSet();
        if (group != null && metadata.getModelName(group) != null) {
            models.add(metadata.getModelName(group));
        }
        return models;
    }
}
