/*
 * Carries the inputs of one repository command from the caller to the command. It is a plain
 * mutable holder, and each command reads only the fields it needs. For example,
 * GetItemPathByIdCommand reads the ID and the version.
 */
package com.brabelia.metabase.repository;

import com.brabelia.core.id.ObjectID;

import java.io.Serializable;

import org.eclipse.core.runtime.IPath;

/**
 * The parameters of a repository command: the entry's ID, path, version, parent and type, and the
 * user asking.
 */
public class RepositoryParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * GetItemPathByIdCommand runs only when this is a UUID, so a null ID or an ID of another
     * ObjectID type fails its canExecute.
     */
    private ObjectID id;
    private String userName;
    /**
     * Transient, so the path is not serialized, and a deserialized copy returns null from getPath.
     */
    private transient IPath path;
    /**
     * GetItemPathByIdCommand does not look the version up; it copies this value unchanged into its
     * result.
     */
    private String version;
    private ObjectID parentId;
    private String itemType;

    public ObjectID getId() {
        return id;
    }

    public void setId(ObjectID id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public IPath getPath() {
        return path;
    }

    public void setPath(IPath path) {
        this.path = path;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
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
}
