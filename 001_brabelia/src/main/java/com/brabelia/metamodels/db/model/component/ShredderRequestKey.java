package com.brabelia.metamodels.db.model.component;

import com.brabelia.core.id.ObjectID;
import com.brabelia.core.id.UUID;
import com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest;

import java.io.Serializable;

/**
 * Identifies a request in the shredding queue (DD_SHREDQUEUE): its queue and transaction IDs,
 * the model (UUID parts and string), and what is to be done to it.
 */
public class ShredderRequestKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long queueID;
    private final long uuid1;
    private final long uuid2;
    private final String uuid;
    private final String modelName;
    private final String version;
    /**
     * The path and shredNow are the only fields that can change after construction.
     */
    private String path;
    private final long transactionID;
    private final String userName;
    private final int action;
    private boolean shredNow;

    /**
     * Only the two createKey factories build keys.
     */
    private ShredderRequestKey(long queueID, long uuid1, long uuid2, String uuid, String modelName, String version, String path,
                               long transactionID, String userName, int action) {
        this.queueID = queueID;
        this.uuid1 = uuid1;
        this.uuid2 = uuid2;
        this.uuid = uuid;
        this.modelName = modelName;
        this.version = version;
        this.path = path;
        this.transactionID = transactionID;
        this.userName = userName;
        this.action = action;
    }

    /**
     * The key of a new request; a model ID that is not a UUID goes in as its string.
     */
    public static ShredderRequestKey createKey(IndexingServiceModelActionRequest request, long queueID, long transactionID) {
        Object id = request.getModelID();
        // A model ID that is not a UUID gets 0 for both parts, so such keys share the same part
        // values and differ only by string.
        long part1 = id instanceof UUID ? UUID.getPart1((UUID)id) : 0;
        long part2 = id instanceof UUID ? UUID.getPart2((UUID)id) : 0;
        // A null model ID becomes the string "null".
        return new ShredderRequestKey(queueID, part1, part2, String.valueOf(id), request.getModelName(), request.getModelVersion(),
                                      request.getModelRepositoryPath(), transactionID, request.getUserName(), request.getCommandType());
    }

    /**
     * The key of a queued request, read back from the queue table.
     */
    public static ShredderRequestKey createKey(long queueID, long uuid1, long uuid2, String modelName, String version, String path,
                                               long transactionID, String userName, int action) {
        // java.util.UUID takes the most significant half first: uuid2 is the high 64 bits and
        // uuid1 the low. Swapping them gives a different ID string.
        String uuid = new UUID(new java.util.UUID(uuid2, uuid1)).toString();
        return new ShredderRequestKey(queueID, uuid1, uuid2, uuid, modelName, version, path, transactionID, userName, action);
    }

    public long getQueueID() {
        return queueID;
    }

    public long getUUID1() {
        return uuid1;
    }

    public long getUUID2() {
        return uuid2;
    }

    /**
     * @return the model's ID as a string: the queue's OBJECT_ID
     */
    public String getUUID() {
        return uuid;
    }

    /**
     * Parsed from the string on each call, so every call returns a new object.
     */
    public ObjectID getObjectID() {
        return UUID.stringToObject(uuid);
    }

    public String getModelName() {
        return modelName;
    }

    public String getVersion() {
        return version;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        // Changes the key in place, so every holder of this key sees the new path.
        this.path = path;
    }

    public long getTransactionID() {
        return transactionID;
    }

    public String getUserName() {
        return userName;
    }

    public int getAction() {
        return action;
    }

    public boolean isToShredNow() {
        return shredNow;
    }

    public void setShredNow(boolean shredNow) {
        this.shredNow = shredNow;
    }

    /**
     * @return true: the request goes to the repository tables
     */
    public boolean useDTC() {
        // Returns true for every key, whatever its action.
        return true;
    }

    /**
     * @return true: the request goes to the second model repository when that is switched on
     */
    public boolean useMMR() {
        return true;
    }

    public String toString() {
        // Gives the model name, ID string, queue ID and transaction ID, for logs.
        return modelName + " " + uuid + " queue " + queueID + " txn " + transactionID; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
