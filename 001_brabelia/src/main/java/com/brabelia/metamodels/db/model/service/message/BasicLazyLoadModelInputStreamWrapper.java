package com.brabelia.metamodels.db.model.service.message;

import com.brabelia.common.config.CurrentConfiguration;
import com.brabelia.core.id.ObjectID;
import com.brabelia.metabase.repository.api.BufferedInputStreamWrapper;
import com.brabelia.platform.security.api.SessionToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * The content of a model that the repository holds, loaded when it is first read: the file at the
 * model's path under the folder that the "DirectoryService" resource property content.dir of the
 * CurrentConfiguration names.
 */
public class BasicLazyLoadModelInputStreamWrapper implements BufferedInputStreamWrapper {

    public static final String CONTENT_DIR = "content.dir"; //$NON-NLS-1$

    private final String path;
    private byte[] content;

    /**
     * Only the path decides which file is read.
     */
    public BasicLazyLoadModelInputStreamWrapper(SessionToken token, ObjectID modelID, String path, String version) {
        this.path = path;
    }

    public synchronized InputStream getInputStream() throws IOException {
        if (content == null) {
            // The folder is looked up at the first read, not at construction. A path starting with
            // '/' still resolves under the folder.
            String folder = CurrentConfiguration.getResourceProperties("DirectoryService").getProperty(CONTENT_DIR); //$NON-NLS-1$
            content = Files.readAllBytes(new File(folder, path).toPath());
        }
        return new ByteArrayInputStream(content);
    }

    /**
     * Nothing to release, and the bytes read so far stay cached.
     */
    public void close() {
    }
}
