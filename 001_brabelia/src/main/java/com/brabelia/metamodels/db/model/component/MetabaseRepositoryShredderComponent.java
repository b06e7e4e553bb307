package com.brabelia.metamodels.db.model.component;

import com.brabelia.common.application.basic.BasicApplication;
import com.brabelia.common.application.exception.ApplicationInitializationException;
import com.brabelia.common.application.exception.ApplicationLifecycleException;
import com.brabelia.common.comm.api.ClientConnection;
import com.brabelia.common.comm.api.Message;
import com.brabelia.common.comm.exception.CommunicationException;
import com.brabelia.common.queue.WorkerPool;
import com.brabelia.core.id.ObjectID;
import com.brabelia.core.interceptor.Interceptor;
import com.brabelia.core.interceptor.InterceptorStack;
import com.brabelia.core.interceptor.InterceptorStackImpl;
import com.brabelia.core.util.DateUtil;
import com.brabelia.metabase.platform.DirectoryServiceFactory;
import com.brabelia.metabase.platform.DirectoryServiceProxy;
import com.brabelia.metabase.repository.RepositoryParameters;
import com.brabelia.metabase.repository.internal.message.MessageFactory;
import com.brabelia.metabase.repository.internal.message.MessageUtil;
import com.brabelia.metabase.repository.internal.message.RequestMessage;
import com.brabelia.metabase.repository.internal.message.ResponseMessage;
import com.brabelia.metamodels.db.core.jdbc.JDBCTranslator;
import com.brabelia.metamodels.db.model.DBModelPlugin;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequestImpl;
import com.brabelia.metamodels.db.model.component.request.RequestFailedMessageImpl;
import com.brabelia.metamodels.db.model.component.request.StatusListener;
import com.brabelia.metamodels.db.model.exception.IDException;
import com.brabelia.metamodels.db.model.exception.ProcessingException;
import com.brabelia.metamodels.db.model.exception.ResourceException;
import com.brabelia.metamodels.db.model.pool.ConnectionPool;
import com.brabelia.metamodels.db.model.processing.ModelProcessorFactory;
import com.brabelia.metamodels.db.model.processing.command.Command;
import com.brabelia.metamodels.db.model.processing.command.CommandFactory;
import com.brabelia.metamodels.db.model.processing.helper.DBIDHelper;
import com.brabelia.metamodels.db.model.processing.helper.IDHelper;
import com.brabelia.metamodels.db.model.processing.status.StateChangeEvent;
import com.brabelia.metamodels.db.model.service.message.BasicIndexingServiceModelActionRequest;
import com.brabelia.metamodels.db.model.service.message.BasicLazyLoadModelInputStreamWrapper;
import com.brabelia.metamodels.db.model.statement.StatementProcessorFactory;
import com.brabelia.metamodels.db.model.statement.StatementTargetFactoryImpl;
import com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest;
import com.brabelia.platform.security.api.BrabeLiaSessionID;
import com.brabelia.platform.security.api.SessionToken;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Application that manages the shredding of BrabeLia DB Models. It owns the worker pools for model and statement
 * processing, the connection pool and the interceptor stack requests pass through.
 */
public class MetabaseRepositoryShredderComponent extends BasicApplication implements StatusListener {

    static final String METADATESHREDDING_USER = "MetaDataShredding"; //$NON-NLS-1$
    public static final String TURNOFF_QUEUE_CHECKING = "turnoff.queue.checking"; //$NON-NLS-1$
    public static final int TRANS_SUCCESS_CODE = 1;
    public static final int TRANS_ERROR_CODE = 2;

    // the incoming connections
    private Collection clientConnections = new HashSet();

    // configuration source
    private MetabaseRepositoryShredderConfigSource configSource;

    // connection data source
    private ConnectionPool jdbcConnectionPool;

    // interceptors from request to result
    private InterceptorStack interceptors;

    // Worker pool of models processors
    private WorkerPool modelsWorkerPool;

    // worker pool of statement processors
    private WorkerPool statementWorkerPool;

    // holds the interface to the ID generation of this system
    private IDHelper idHelper;

    // Target factory
    private StatementTargetFactoryImpl targetFactory;

    // Flag that indicates if this component has been properly initialized or not
    private boolean initialized;

    // command factory
    private CommandFactory commandFactory;

    // Lazily loaded class of the command used to look up a model's path
    static Class getItemPathByIdCommandClass = null;

    // ##################################################################
    // ###################### CONSTRUCTION METHODS ######################
    // ##################################################################

    /**
     * Constructor for MetabaseRepositoryShredderComponent. Constructs the MetabaseRepositoryShredderComponent using the supplied
     * configuration source.
     * 
     * @param configSource The configuration source used by this Application (must not be null).
     * @param jdbcConnectionPool The source for obtaining Connections (must not be null).
     */
    public MetabaseRepositoryShredderComponent( MetabaseRepositoryShredderConfigSource configSource,
                                                ConnectionPool jdbcConnectionPool ) {
        super();

        if (configSource == null) {
            throw new IllegalArgumentException(
                                               DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.The_configuration_source_for_the_MetabaseRepositoryShredderComponent_was_null._1")); //$NON-NLS-1$
        }
        if (jdbcConnectionPool == null) {
            throw new IllegalArgumentException(
                                               DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.The_connection_pool_for_the_MetabaseRepositoryShredderComponent_was_null_2")); //$NON-NLS-1$
        }

        this.configSource = configSource;
        this.jdbcConnectionPool = jdbcConnectionPool;
    }

    // ##################################################################
    // ################# Application Lifecycle Methods ##################
    // ##################################################################

    public void start() throws ApplicationLifecycleException {
    }

    /**
     * Both pools are created in initialize; calling stop before then fails on a null pool.
     */
    public void stop() throws ApplicationLifecycleException {
        // attempt to shutdown the worker pools
        modelsWorkerPool.shutdown();
        statementWorkerPool.shutdown();
    }

    /**
     * Returns true while either worker pool still has work.
     */
    public boolean hasWork() {
        // check if any of our worker pools have work
        if (!modelsWorkerPool.hasWork() && !statementWorkerPool.hasWork()) {
            return false;
        }

        // we have some work if one of our pools has some
        return true;
    }

    // ##################################################################
    // ################ ClientCommunicationListener methods #############
    // ##################################################################

    public void connectionAdded( ClientConnection connection ) {
        this.clientConnections.add(connection);
    }

    public void connectionRemoved( ClientConnection connection ) {
        if (this.clientConnections.contains(connection)) {
            this.clientConnections.remove(connection);
        }
    }

    // ##################################################################
    // ###################### Receiver Methods ##########################
    // ##################################################################

    /**
     * Synchronous requests are not supported; the request is logged as an error and null is returned.
     */
    public Message receive( ClientConnection connection,
                            Message message ) {

        DBModelPlugin.Util.log(IStatus.ERROR,
                   DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.The_synchronous___receive()___method_is_not_supported_by_the_MetabaseRepositoryShredderComponent_Application.__The_request_could_not_be_processed._1", new String[0])); //$NON-NLS-1$

        return null;
    }

    /**
     * Asynchronous entry point. A null connection is only warned about and processing continues,
     * so the response can never be delivered. A null message with a connection gets an error reply
     * and stops. Only IndexingServiceModelActionRequest messages are queued; any other type is
     * silently ignored.
     */
    public void receive( ClientConnection connection,
                         Message message,
                         String messageKey ) {
        // verify this component is initialized
        if (!initialized) {
            // Requests before initialize() finishes are rejected, because the ID helper and
            // command factory do not exist yet.
            throw new IllegalArgumentException(
                                               DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_process_a_request_using_this_component.__It_was_not_initialize()ed_prior_to_a_call_to_the_receive_method._1")); //$NON-NLS-1$
        }

        // verify the connection object was not null
        Object[] params = null;
        if (connection == null) {
            DBModelPlugin.Util.log(IStatus.WARNING,
                                   DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.The_client_connection_passed_to_the_asynchronous_receive_method__1")); //$NON-NLS-1$
        } else {
            params = new Object[] { messageKey };

            // verify that the message object was not null
            if (message == null) {
                try {
                    connection.send(createErrorMessage(message,
                                                       DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.The_MetabaseRepositoryShredderComponent_was_unable_2", params), //$NON-NLS-1$
                                                       null), messageKey);
                } catch (CommunicationException e) {
                    DBModelPlugin.Util.log(IStatus.ERROR,
                                           e,
                                           DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_send_the_error_message_indicating_that_3", params)); //$NON-NLS-1$
                }

                // Nothing to do
                return;
            }
        }

        // Determine message instanceof and process
        if (message instanceof IndexingServiceModelActionRequest) {

            IndexingServiceModelActionRequest requestMsg = (IndexingServiceModelActionRequest)message;

            // A null container, from a failed queue insert, is tolerated by processCommand and
            // does nothing.
            ShredderRequestContainer shredrequest = addCommandToQueue(connection, requestMsg, messageKey);
            processCommand(shredrequest);
        }
    }

    // ##################################################################
    // ################# Method to process a request ##################
    // ##################################################################

    /**
     * Runs the request now if its key says it is to be shredded now; otherwise it stays in the queue.
     */
    private void processCommand( ShredderRequestContainer shredrequest ) {

        // Only a key marked to shred now is run here. Any other key stays in the queue and is
        // started later by processCompleted, after the request ahead of it finishes.
        if (shredrequest != null && shredrequest.getShredderRequestKey().isToShredNow()) {
            MetabaseRepositoryShredderComponentRequest trans = shredrequest.getRequestMsg();
            // The client request ID is the container's object ID; the completion response in
            // requestProcessingEvent is sent under this ID.
            trans.setClientRequestID(shredrequest.getObjectID());
            ClientConnection connection = shredrequest.getConnection();

            try {
                // The transaction row must exist before the command runs, because a completion
                // event later updates the row by this same transaction ID.
                idHelper.createTransaction(trans.getUserName(),
                                           trans.getCommandTypeString(),
                                           System.currentTimeMillis(),
                                           shredrequest.getShredderRequestKey().getTransactionID());
            } catch (com.brabelia.metamodels.db.model.exception.IDException e) {
                String errorMessage = DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_get_a_proper_RequestID_from_the_database._3"); //$NON-NLS-1$
                DBModelPlugin.Util.log(IStatus.ERROR, e, errorMessage);
                trans.addErrorStatus(errorMessage, e);
                // then return back the error code to the client
                if (connection != null) {
                    try {
                        connection.send(trans, shredrequest.getObjectID());
                    } catch (com.brabelia.common.comm.exception.CommunicationException e2) {
                        DBModelPlugin.Util.log(IStatus.ERROR,
                                               e2,
                                               DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_send_the_error_message_4")); //$NON-NLS-1$
                    }
                }

                // remove the queue element and start the request queued behind it
                processCompleted(shredrequest.getShredderRequestKey());
                return;
            }

            trans.setTransactionID(shredrequest.getShredderRequestKey().getTransactionID());

            // attach this connection to the request and add the listener
            trans.setClientConnection(connection);
            // Registering this component as listener is how completion events reach
            // requestProcessingEvent, which sends the response and advances the queue.
            trans.addStatusListener(this);

            // build command and then process the request.
            Command command = this.commandFactory.createCommand(trans);

            try {
                // Every command enters at the first interceptor. The default stack built in
                // getInterceptorStack hands it to the model and statement worker pools.
                getInterceptorStack().getFirstInterceptor().invoke(command);
            } catch (Throwable t) {
                DBModelPlugin.Util.log(IStatus.ERROR,
                                       t,
                                       DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_invoke_the_interceptor_stack_using_the_submitted_message._4")); //$NON-NLS-1$

                // could not enter the interceptor stack so respond
                // with failure
                if (connection != null) {
                    try {
                        connection.send(createErrorMessage(trans,
                                                           "Failed while processing the message with key: {0}", t), shredrequest.getObjectID()); //$NON-NLS-1$
                    } catch (com.brabelia.common.comm.exception.CommunicationException e) {
                        DBModelPlugin.Util.log(IStatus.ERROR,
                                               e,
                                               DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_send_the_error_message_4")); //$NON-NLS-1$
                    }
                }

                // the request ends failed: close its transaction, remove its queue element and
                // start the request queued behind it
                try {
                    updateTransCompletionStatus(trans, TRANS_ERROR_CODE);
                } catch (Exception imde) {
                    Object[] params = new Object[] { String.valueOf(trans.getTransactionID()) };
                    DBModelPlugin.Util.log(IStatus.ERROR, imde, DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_update_the_transaction_status_of_Transaction_with_id__{0}._1", params)); //$NON-NLS-1$
                }
                processCompleted(shredrequest.getShredderRequestKey());
            }
        } else if (shredrequest != null) {
            DBModelPlugin.Util.log(IStatus.INFO,
                                   DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Command_queued_for_processing", shredrequest.getShredderRequestKey())); //$NON-NLS-1$
        }
    }

    // ##################################################################
    // ################## Initialize Method ##############################
    // ##################################################################

    public void initialize( Properties props ) throws ApplicationInitializationException {

        // create worker pools
        createWorkerPools();

        // initialize the interceptor stack
        getInterceptorStack();

        // initialize super class
        super.initialize(props);

        // initialize resources (literally initializing the resources associated with it.)
        initializeComponentResources();

        // check that the shredding queue is available for this service
        idHelper.isShreddingQueueAvailable(METADATESHREDDING_USER);

        // Unless the property is present with any value, a background thread re-queues work left
        // unfinished in the database so it is completed after a restart.
        if (props.getProperty(TURNOFF_QUEUE_CHECKING) == null) {
            // -----------------------------------------------------------------
            // Discover unprocessed work and create so work can be completed
            // -----------------------------------------------------------------

            StartupQueueingThread sqt = new StartupQueueingThread(this);
            sqt.start();
        }

        // Set last, so receive() refuses requests while the startup steps are still running.
        initialized = true;
    }

    /**
     * Returns the interception stack for this component. Each time a request is made, each of these interceptors are provided a
     * chance to process it.
     * 
     * @return the interceptors for this component
     */
    public InterceptorStack getInterceptorStack() {

        // Built once, lazily. If it is first called before createWorkerPools, the interceptor gets
        // null pools, which is why initialize creates the pools first.
        if (interceptors == null) {
            Interceptor firstInterceptor = new ModelShreddingInterceptor(configSource, modelsWorkerPool, statementWorkerPool);

            interceptors = new InterceptorStackImpl(firstInterceptor);
        }

        return interceptors;
    }

    /**
     * Sets the interceptor stack for this component.
     * 
     * @param interceptors
     */
    public void setInterceptorStack( InterceptorStack interceptors ) {
        this.interceptors = interceptors;
    }

    /**
     * Method to create the worker pools used by this business logic component. Use of a factory method allows subclasses to
     * replace the default behavior of creating standard WorkerPools.
     */
    protected void createWorkerPools() {
        // create worker pool 1 for statement processors
        this.statementWorkerPool = new WorkerPool(
                                                  "SQLStatementWorkerPool", new StatementProcessorFactory(this.jdbcConnectionPool), this.configSource.getStatementWorkerPoolMaxSize(), this.configSource.getStatementWorkerPoolKeepAlive()); //$NON-NLS-1$

        // create target factory for SQLStatement/SQLStatementGroup processing
        int batchingSize = this.configSource.getStatementBatchingSize();
        this.targetFactory = new StatementTargetFactoryImpl(this.statementWorkerPool, batchingSize, this.jdbcConnectionPool);

        // create worker pool 2 for model processors
        this.modelsWorkerPool = new WorkerPool(
                                               "ModelProcessorWorkerPool", new ModelProcessorFactory(), this.configSource.getModelWorkerPoolMaxSize(), this.configSource.getModelWorkerPoolKeepAlive()); //$NON-NLS-1$
    }

    /**
     * Method that initializes the resources used by this component.
     * 
     * @throws ApplicationInitializationException
     */
    protected void initializeComponentResources() throws ApplicationInitializationException {

        // create the ID Helper
        this.idHelper = new DBIDHelper(this.jdbcConnectionPool);

        // create the command factory
        this.commandFactory = new CommandFactory(this.jdbcConnectionPool, this.configSource, this.idHelper, this.targetFactory);
    }

    // ##################################################################
    // ################## Status Listening Methods ######################
    // ##################################################################

    public void statementAdded( Message message ) {
    }

    public void statementProcessed( Message message ) {
    }

    /**
     * Listener callback for status changes of a request. The status and message must be non-null
     * and the message a MetabaseRepositoryShredderComponentRequest, or IllegalArgumentException is
     * thrown.
     */
    public void requestProcessingEvent( Status status,
                                        Message message ) {
        // ensure that the status and message are valid and not null
        if (status == null) {
            throw new IllegalArgumentException(
                                               DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.The_status_instance_passed_to_the_requestProcessingEvent_1")); //$NON-NLS-1$
        }
        if (message == null) {
            throw new IllegalArgumentException(
                                               DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.The_message_passed_to_the_requestProcessingEvent_method_was_null._2")); //$NON-NLS-1$
        }
        if (!(message instanceof MetabaseRepositoryShredderComponentRequest)) {
            throw new IllegalArgumentException(
                                               DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_process_the_status_message_1", message.getClass())); //$NON-NLS-1$
        }

        DBModelPlugin.Util.log(IStatus.INFO,
                               DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Request_Processing_Event_received._Status___1", new String[0]) + status.getCode()); //$NON-NLS-1$

        // grab the message
        MetabaseRepositoryShredderComponentRequest response = (MetabaseRepositoryShredderComponentRequest)message;

        // check the status of the MetabaseRepositoryShredderComponentRequest if it has completed execution (code 4) or
        // not completed (code 5), send the request response
        if (status instanceof StateChangeEvent
            && (status.getCode() == 4 || status.getCode() == 5)) {

            // check if we have the appropriate connection object to send the
            // response back to the caller based on the Asynch mechanism
            if (response.getClientConnection() != null) {
                try {
                    // send the status message
                    response.getClientConnection().send(message, response.getClientRequestID().toString());
                } catch (CommunicationException e) {

                    Object[] params = new Object[] { response.getModelName() };
                    DBModelPlugin.Util.log(IStatus.WARNING,
                                           DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_deliver_the_asynchronous_completion_response_for_shredded_file__{0}_2", params)); //$NON-NLS-1$
                }
            } else {
                Object[] params = new Object[] { response.getModelName() };
                DBModelPlugin.Util.log(IStatus.INFO,
                                       DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_deliver_the_asynchronous_completion_response_for_shredded_file__{0}_3", params)); //$NON-NLS-1$
            }

            // no matter if the message was delivered or not, we need to
            // update the status of the db model that was
            // updated/added/removed.

            try {
                // The transaction row and queue entry are updated whether or not the response
                // reached the client. On code 4 a failure is caught and logged inside; on code 5
                // it falls to the outer catch. Either way the next queued request is not started
                // when updating fails.
                if (status.getCode() == 4) {
                    // update the transaction into the database
                    try {
                        updateTransCompletionStatus(response, TRANS_SUCCESS_CODE);
                        // remove queue entry
                        processCompleted(response.getShredderRequestKey());
                    } catch (Exception imde) {
                        Object[] params = new Object[] { new StringBuffer(String.valueOf(response.getTransactionID())).toString() };
                        String errorMessage = DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_update_the_transaction_status_of_Transaction_with_id__{0}._1", params); //$NON-NLS-1$
                        DBModelPlugin.Util.log(IStatus.ERROR, imde, errorMessage);
                    }
                } else if (status.getCode() == 5) {
                    // update the transaction into the database
                    updateTransCompletionStatus(response, TRANS_ERROR_CODE);
                    // remove queue entry
                    processCompleted(response.getShredderRequestKey());
                }
            } catch (Exception imde) {
                Object[] params = new Object[] { new StringBuffer(String.valueOf(response.getTransactionID())).toString() };
                String errorMessage = DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_update_the_transaction_status_of_Transaction_with_id__{0}._1", params); //$NON-NLS-1$
                DBModelPlugin.Util.log(IStatus.ERROR, imde, errorMessage);
            }
        }
    }

    /**
     * Removes the finished key from the shredding queue and starts the entry that follows it. This
     * chaining is what drains a queue of deferred requests one after another; when no entry
     * follows, processing stops until a new request arrives.
     */
    private void processCompleted( ShredderRequestKey key ) {
        // remove item from the queue
        removeCommandFromQueue(key);

        // get next item from the queue and then process it.
        try {
            // A null key means nothing is waiting behind the finished request.
            ShredderRequestKey sk = idHelper.getNextFromShreddingQueue(key);
            if (sk == null) {
                return;
            }
            processNextRequest(sk);

        } catch (com.brabelia.metamodels.db.model.exception.IDException e) {
            // need to log the error
            String errorMessage = DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_get_next_shredder_key_from_the_database"); //$NON-NLS-1$
            DBModelPlugin.Util.log(IStatus.ERROR, e, errorMessage);
        }
    }

    private void removeCommandFromQueue( ShredderRequestKey key ) {
        try {
            idHelper.removeFromShreddingQueue(key);
        } catch (com.brabelia.metamodels.db.model.exception.IDException e) {
            // need to log the error
            String errorMessage = DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Error_removing_request_from_queue"); //$NON-NLS-1$
            DBModelPlugin.Util.log(IStatus.ERROR, e, errorMessage);
        }
    }

    /**
     * Records the request in the persistent shredding queue and wraps it with its key. Returns
     * null when the queue insert fails; the client is then sent the error response under the
     * original message key and nothing is processed.
     */
    private ShredderRequestContainer addCommandToQueue( ClientConnection connection,
                                                        IndexingServiceModelActionRequest requestMsg,
                                                        String messageKey ) {
        MetabaseRepositoryShredderComponentRequest trans = null;
        ShredderRequestKey key = null;
        ShredderRequestContainer reqContainer = null;

        try {
            key = idHelper.addToShreddingQueue(requestMsg, requestMsg.getUserName());

            trans = new MetabaseRepositoryShredderComponentRequestImpl(requestMsg, key);
            reqContainer = new ShredderRequestContainer(connection, trans, key);
        } catch (com.brabelia.metamodels.db.model.exception.IDException e) {
            // need to log the error and you will always send the response
            // back and let the client deal with if there is a problem
            // as we are not going to be starting the task
            String errorMessage = DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_add_request_to_shredding_queue"); //$NON-NLS-1$
            DBModelPlugin.Util.log(IStatus.ERROR, e, errorMessage);
            // The key is assigned before trans is built, so an insert failure always leaves trans
            // null, and the error response is built without a key.
            if (trans == null) {
                trans = new MetabaseRepositoryShredderComponentRequestImpl(requestMsg, null);
            }
            trans.addErrorStatus(errorMessage, e);
            // then return back the error code to the client
            if (connection != null) {
                try {
                    connection.send(trans, messageKey);
                } catch (com.brabelia.common.comm.exception.CommunicationException e2) {
                    DBModelPlugin.Util.log(IStatus.ERROR,
                                           e2,
                                           DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_send_the_error_message_4")); //$NON-NLS-1$
                }
            }
            return null;
        }
        return reqContainer;
    }

    /**
     * Requests started from the queue have no client connection; their completion is written to
     * the transaction log only.
     */
    protected void processNextRequest( ShredderRequestKey key ) throws com.brabelia.metamodels.db.model.exception.IDException {
        MetabaseRepositoryShredderComponentRequest request = createRequest(key);
        ShredderRequestContainer cont = new ShredderRequestContainer(null, request, key);
        processCommand(cont);
    }

    protected Message createErrorMessage( Message request,
                                          String message,
                                          Throwable e ) {
        return new RequestFailedMessageImpl(request, message, e);
    }

    /**
     * The method helps in updating the completion status (whether it was successful or not) for the transaction that was
     * executed.
     * 
     * @param message The request whose transaction needs to be updated
     * @param statusCode The status that needs to be updated into the database
     */
    protected void updateTransCompletionStatus( MetabaseRepositoryShredderComponentRequest message,
                                                int statusCode ) throws ResourceException, ProcessingException {
        {
            // ------------------------------------------------------------------
            // Log the processing of the request
            // ------------------------------------------------------------------

            Object[] params = new Object[] { String.valueOf(statusCode), String.valueOf(message.getTransactionID()) };
            DBModelPlugin.Util.log(IStatus.INFO,
                                   DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Updating_the_Transaction_completion_status_to_{0}_2", params)); //$NON-NLS-1$

            // ------------------------------------------------------------------
            // Determine the time of completion
            // ------------------------------------------------------------------

            String endTransTime = DateUtil.getCurrentDateAsString();

            // ------------------------------------------------------------------
            // Attempt to get a connection
            // ------------------------------------------------------------------

            final Connection connection = this.jdbcConnectionPool.getConnection(message.getUserName());
            PreparedStatement statement = null;

            try {
                // create the statement

                statement = connection.prepareStatement("UPDATE DD_TXN_LOG SET END_TXN = ?, TXN_STATE = ? WHERE ID = ?"); //$NON-NLS-1$

                // process the statement
                statement.setLong(JDBCTranslator.UpdateTransTimeAndStatusForTxnID.TXN_ID_WHERE_PARAM_INDEX, message.getTransactionID());
                statement.setLong(JDBCTranslator.UpdateTransTimeAndStatusForTxnID.TXN_STATE_SET_PARAM_INDEX, statusCode);
                statement.setString(JDBCTranslator.UpdateTransTimeAndStatusForTxnID.END_TXN_SET_PARAM_INDEX, endTransTime);
                statement.execute();
            } catch (SQLException e) {
                throw new ProcessingException(e);
            } finally {

                // close the statement
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException e) {
                        String[] params1 = new String[] {};
                        String errorMessage = DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_close_the_statement_used_to_update_the_Transaction_state_in_the_database._2", params1); //$NON-NLS-1$

                        // warn logging
                        DBModelPlugin.Util.log(IStatus.WARNING, e, errorMessage);
                    }
                }

                // The commit runs in the finally block, so it is attempted even when the update
                // threw; a failed commit is only logged as a warning and is not reported to the
                // caller.
                if (connection != null) {
                    try {
                        connection.commit();
                    } catch (SQLException e) {
                        String[] params1 = new String[] {};
                        String errorMessage = DBModelPlugin.Util.getString("MetabaseRepositoryShredderComponent.Unable_to_commit_a_transaction_on_the_Connection_used_to_update_the_DD_TXN_LOG_table_1", params1); //$NON-NLS-1$

                        // warn logging
                        DBModelPlugin.Util.log(IStatus.WARNING, e, errorMessage);
                    }
                }

                // return the connection no matter what so we don't run out of
                // them
                this.jdbcConnectionPool.returnConnection(connection);
            }
        }
    }

    /**
     * Each key the helper reports for re-queueing is already back on the queue (renumbered) and is
     * processed with no client connection, so results are only logged and recorded, not
     * delivered; only the first key of each model runs now, the others follow it.
     */
    protected void requeueModels() throws Exception {
        List keys = idHelper.getKeysToRequeue(METADATESHREDDING_USER);
        Iterator it = keys.iterator();

        while (it.hasNext()) {
            ShredderRequestKey key = (ShredderRequestKey)it.next();
            processNextRequest(key);
        }
    }

    /**
     * Create a Command Object based Request. If the key has no path, the path of the resource is looked up first so that
     * the lazy load wrapper can be built.
     */
    private MetabaseRepositoryShredderComponentRequest createRequest( ShredderRequestKey key ) throws IDException {
        try {

            // -----------------------------------------------------------
            // Only get the SessionToken to fool our Lazy Load.
            // -----------------------------------------------------------
            SessionToken token = new SessionToken(new BrabeLiaSessionID(-1L, key.getUserName()));

            // -----------------------------------------------------------
            // Get the Model's Path
            // -----------------------------------------------------------

            if (key.getPath() == null || key.getPath().trim().length() == 0) {
                String path = getModelPath(key.getUserName(), key.getObjectID(), key.getUUID(), key.getVersion(), token);
                key.setPath(path);
            }

            // -----------------------------------------------------------
            // Create the LazyLoad Object
            // -----------------------------------------------------------
            BasicLazyLoadModelInputStreamWrapper streamWrapper = new BasicLazyLoadModelInputStreamWrapper(token,
                                                                                                         key.getObjectID(),
                                                                                                         key.getPath(),
                                                                                                         key.getVersion());

            // -----------------------------------------------------------
            // Create the Request
            // -----------------------------------------------------------
            BasicIndexingServiceModelActionRequest request = new BasicIndexingServiceModelActionRequest(streamWrapper, key);

            // -----------------------------------------------------------
            // Create the Shredding Request
            // -----------------------------------------------------------
            MetabaseRepositoryShredderComponentRequest trans = new MetabaseRepositoryShredderComponentRequestImpl(request, key);

            // ------------------------------------
            // Return
            // ------------------------------------
            return trans;
        } catch (Exception e) {
            throw new IDException(e);
        }
    }

    /**
     * Create the GetItemPath request in order to provide the string path to the OID.
     * 
     * @return the path of the model, or null if the response has none
     */
    private String getModelPath( String userName,
                                 ObjectID uuid,
                                 String objectID,
                                 String version,
                                 SessionToken token ) throws Exception {
        {

            // -------------------------------------------------------------------
            // Initialize the Local Variables
            // -------------------------------------------------------------------
            if (getItemPathByIdCommandClass == null) {
                try {
                    getItemPathByIdCommandClass = Class.forName("com.brabelia.metabase.repository.jdbc.commands.GetItemPathByIdCommand"); //$NON-NLS-1$
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
            }
            String msg = new StringBuffer("CREATE GETPATH REQUEST-command ").append(getItemPathByIdCommandClass.getName()).append(" For model ").append(objectID).toString(); //$NON-NLS-1$ //$NON-NLS-2$
            DBModelPlugin.Util.log(IStatus.INFO, msg);

            // -------------------------------------------------------------------
            // Initialize the Repo Paramters
            // -------------------------------------------------------------------
            IPath entryPath = new Path(""); //$NON-NLS-1$

            // -------------------------------------------------------------------
            // Initialize the Local Variables
            // -------------------------------------------------------------------
            RepositoryParameters parameters = new RepositoryParameters();

            // -------------------------------------------------------------------
            // Set the Entry Path into the parameters.
            // -------------------------------------------------------------------
            parameters.setId(uuid);
            parameters.setUserName(userName);
            parameters.setPath(entryPath);
            parameters.setVersion(version);

            // -------------------------------------------------------------------
            // Create the request message.
            // -------------------------------------------------------------------
            if (getItemPathByIdCommandClass == null) {
                try {
                    getItemPathByIdCommandClass = Class.forName("com.brabelia.metabase.repository.jdbc.commands.GetItemPathByIdCommand"); //$NON-NLS-1$
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
            }
            final RequestMessage repositoryMessage = MessageFactory.createRequest(getItemPathByIdCommandClass.getName(),
                                                                                  parameters);

            // -------------------------------------------------------------------
            // Send the request and then get the response.
            // -------------------------------------------------------------------
            ResponseMessage response = (ResponseMessage)submit(userName, repositoryMessage, token);

            // -------------------------------------------------------------------
            // Extract the path from the xml string.
            // -------------------------------------------------------------------
            return getPath(response.getXmlMessageString());
        }
    }

    /**
     * Takes the text of the first entryPath child of the first responseEntry. Returns null when
     * there is no responseEntry, no children, or no entryPath child.
     */
    private String getPath( String xmlString ) throws Exception {
        // -------------------------------------------------------------------
        // Initialize the Local Variables
        // -------------------------------------------------------------------
        String path = null;
        Document doc = MessageUtil.createDocumentFromString(xmlString);
        Element root = doc.getRootElement();

        // -------------------------------------------------------------------
        // Parse the XML for the Path Value.
        // -------------------------------------------------------------------
        List entries = root.getChildren("responseEntry"); //$NON-NLS-1$
        if (entries != null && entries.size() > 0) {
            Element e = (Element)entries.get(0);
            List children = e.getChildren();
            if (children != null && children.size() > 0) {
                Iterator childIterator = children.iterator();
                Element child = null;

                // Loop through each child
                while (childIterator.hasNext()) {
                    child = (Element)childIterator.next();

                    // If the name is "entryPath" then get the text as the path.
                    if (child.getName().equals("entryPath")) { //$NON-NLS-1$
                        path = child.getText();
                        break;
                    }
                }
            }
        }
        return path;
    }

    protected Object submit( String userName,
                             final RequestMessage message,
                             SessionToken token ) throws Exception {

        return getProxy().submitRequest(token.getSessionID(), userName, message);
    }

    protected DirectoryServiceProxy getProxy() throws Exception {
        return DirectoryServiceFactory.getDirectoryServiceProxy();
    }

    protected IDHelper getIDHelper() {
        return idHelper;
    }

}
