package com.brabelia.metamodels.db.model.service;

import com.brabelia.common.comm.api.ClientConnection;
import com.brabelia.common.comm.api.Message;
import com.brabelia.common.config.JDBCConnectionPoolHelper;
import com.brabelia.common.id.dbid.DBIDGenerator;
import com.brabelia.metamodels.db.model.component.MetabaseRepositoryShredderComponent;
import com.brabelia.metamodels.db.model.component.MetabaseRepositoryShredderConfigSource;
import com.brabelia.metamodels.db.model.pool.ConnectionPoolImpl;
import com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest;
import com.brabelia.platform.resource.MessageReceiver;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;

/**
 * The service that keeps the repository tables in step with the models: it runs the shredder
 * component over the repository database that its properties name (JDBCConnectionPoolHelper's
 * metadata.jdbc.* settings), creating the repository's tables when they are missing. A request
 * sent on a topic is answered, when it is done or has failed, on that same topic of the message
 * receiver.
 */
public class IndexingService {

    /** The built-in models, which are not mirrored to the second model repository. */
    public static final Collection MMR_IGNORED_MODELS = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] {
        "/.metadata/builtInDataTypes.xsd", "/.metadata/builtInRelationshipTypes.xmi", "/.metadata/primitiveTypes.xmi"}))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    private static final String SCHEMA = "com/brabelia/metamodels/db/core/jdbc/repository.sql"; //$NON-NLS-1$

    private MetabaseRepositoryShredderComponent component;
    private MessageReceiver receiver;

    /**
     * Starts the service on the given properties: the repository database and the component's
     * settings (MetabaseRepositoryShredderConfigSource).
     */
    public void initForTest(Properties props) throws Exception {
        // Order matters: the ID generator first, then the tables, then the component, so the
        // component starts on an existing schema.
        DBIDGenerator.setConnectionProperties(props);
        createSchema(props);
        component = new MetabaseRepositoryShredderComponent(new MetabaseRepositoryShredderConfigSource(props), new ConnectionPoolImpl(props));
        component.initialize(props);
    }

    private static void createSchema(Properties props) throws Exception {
        // Returns null if the script is not on the class path, and the read below then fails with
        // a NullPointerException.
        InputStream in = IndexingService.class.getClassLoader().getResourceAsStream(SCHEMA);
        String script;
        try {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
        Connection connection = JDBCConnectionPoolHelper.getConnection(props, "IndexingService"); //$NON-NLS-1$
        try {
            Statement statement = connection.createStatement();
            // Whole-line "--" comments are removed, then the text is split on every ';'. So the
            // script must not hold a ';' inside a literal or a comment that ends a line. Blank
            // pieces, such as the one after the last ';', are skipped.
            String[] statements = script.replaceAll("(?m)^--.*$", "").split(";"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            for (int i = 0; i < statements.length; i++) {
                if (statements[i].trim().length() > 0) {
                    statement.execute(statements[i]);
                }
            }
            statement.close();
            connection.commit();
        } finally {
            // Closed directly; it does not come from the component's pool.
            connection.close();
        }
    }

    /**
     * Sets the receiver that the answers to the requests sent from now on go to.
     */
    public void setMessageReceiver(MessageReceiver receiver, Properties props, String userName) {
        this.receiver = receiver;
    }

    /**
     * Hands the request to the shredder; its answer comes on the topic to the message receiver.
     */
    public void send(IndexingServiceModelActionRequest request, final String topic, String userName) {
        // The receiver is captured at send time, so a later setMessageReceiver does not redirect
        // this request's answer. If the receiver is null, answers are dropped.
        final MessageReceiver answerTo = this.receiver;
        ClientConnection connection = new ClientConnection() {
            public void send(Message message, String messageKey) {
                if (answerTo != null) {
                    // messageKey is not used; every answer goes on the topic this request was sent
                    // with.
                    answerTo.receive(topic, message);
                }
            }
        };
        component.receive(connection, request, topic);
    }

    /**
     * Stops the component's worker pools.
     */
    public void stop() throws Exception {
        component.stop();
    }
}
