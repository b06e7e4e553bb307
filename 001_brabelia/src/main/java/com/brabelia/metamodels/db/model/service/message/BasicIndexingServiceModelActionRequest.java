package com.brabelia.metamodels.db.model.service.message;

import com.brabelia.core.id.ObjectID;
import com.brabelia.metabase.repository.api.BufferedInputStreamWrapper;
import com.brabelia.metamodels.db.model.component.ShredderRequestKey;
import com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A request to the IndexingService to add, delete or update a model.
 */
public class BasicIndexingServiceModelActionRequest implements IndexingServiceModelActionRequest {

    private static final long serialVersionUID = 1L;

    private static final String[] ACTION_NAMES = {"ADD", "DELETE", "UPDATE"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    private final ObjectID modelID;
    /**
     * Transient, so after deserialization getModelStream returns null.
     */
    private final transient BufferedInputStreamWrapper stream;
    private final int action;
    private final String modelName;
    private final String userName;
    private final String path;
    private final String version;

    /**
     * @param stream the model's content; null for a delete
     * @param action ADD, DELETE or UPDATE
     * @param path the model's path in the repository, such as "/.metadata/primitiveTypes.xmi"
     */
    public BasicIndexingServiceModelActionRequest(ObjectID modelID, InputStream stream, int action, String modelName, String userName, String path) {
        // A null stream stays null, as for a delete. This constructor leaves the version null.
        this(modelID, stream == null ? null : new StreamWrapper(stream), action, modelName, userName, path, null);
    }

    /**
     * A request for a queued key, whose content is loaded when it is read.
     */
    public BasicIndexingServiceModelActionRequest(BufferedInputStreamWrapper stream, ShredderRequestKey key) {
        // The action, names, path and version are copied from the key; the stream is used as
        // given.
        this(key.getObjectID(), stream, key.getAction(), key.getModelName(), key.getUserName(), key.getPath(), key.getVersion());
    }

    private BasicIndexingServiceModelActionRequest(ObjectID modelID, BufferedInputStreamWrapper stream, int action, String modelName,
                                                   String userName, String path, String version) {
        this.modelID = modelID;
        this.stream = stream;
        this.action = action;
        this.modelName = modelName;
        this.userName = userName;
        this.path = path;
        this.version = version;
    }

    public Object getModelID() {
        return modelID;
    }

    public String getModelName() {
        return modelName;
    }

    public String getModelRepositoryPath() {
        return path;
    }

    public String getModelVersion() {
        return version;
    }

    public String getUserName() {
        return userName;
    }

    public int getCommandType() {
        return action;
    }

    public String getCommandTypeString() {
        // action must be 0, 1 or 2, or this throws ArrayIndexOutOfBoundsException. The names
        // follow ADD=0, DELETE=1, UPDATE=2.
        return ACTION_NAMES[action];
    }

    public BufferedInputStreamWrapper getModelStream() {
        return stream;
    }

    /**
     * Reads the stream it is given once, at the first getInputStream, and keeps its bytes.
     */
    static class StreamWrapper implements BufferedInputStreamWrapper {
        private InputStream source;
        private byte[] content;

        StreamWrapper(InputStream source) {
            this.source = source;
        }

        /**
         * Synchronized so that concurrent first reads consume the source only once. Each call
         * returns a new stream over the same bytes. If the read throws, content stays null and the
         * source is already closed.
         */
        public synchronized InputStream getInputStream() throws IOException {
            if (content == null) {
                try {
                    content = source.readAllBytes();
                } finally {
                    source.close();
                }
            }
            return new ByteArrayInputStream(content);
        }

        public synchronized void close() throws IOException {
            // Once the bytes are read the source is already closed, so only an unread source needs
            // closing.
            if (content == null) {
                source.close();
            }
        }
    }
}
