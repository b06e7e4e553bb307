/*
 * Collects what a command reports: the entry's ID, name, path, version, parent and type, plus an
 * IStatus. Commands fill in the fields they know and set the status through
 * AbstractJdbcCommand.updateStatus. ResponseMessage writes out each field that is not null.
 */
package com.brabelia.metabase.repository.results;

import com.brabelia.core.id.ObjectID;

import java.io.Serializable;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * What a repository command answers: the entry it worked on and its status (OK until the command
 * says otherwise).
 */
public class RepositoryResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private ObjectID id;
    private String version;
    private String name;
    private ObjectID parentId;
    private String itemType;
    private String path;
    /**
     * Starts as OK_STATUS, so a command that never calls updateStatus reports success. Because the
     * field is transient, the initializer is not run on deserialization, and a deserialized result
     * holds a null status.
     */
    private transient IStatus status = Status.OK_STATUS;

    public ObjectID getID() {
        return id;
    }

    public void setID(ObjectID id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ObjectID getParentId() {
        return parentId;
    }

    public void setParentId(ObjectID parentId) {
        this.parentId = parentId;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public IStatus getStatus() {
        return status;
    }

    /**
     * Each call replaces the status, so the last updateStatus call decides what the command
     * reports.
     */
    public void setStatus(IStatus status) {
        this.status = status;
    }
}
