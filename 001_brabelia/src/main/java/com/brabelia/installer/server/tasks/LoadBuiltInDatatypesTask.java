/*
 * Loads a fixed series of built-in schema and type models into an indexing service, one add
 * request at a time. process first builds the service from the current configuration. It then
 * builds each request's XMI content in one of three ways: generated from built-in XSD schemas for
 * three schema namespaces, transformed from a classpath XSD, or read directly from classpath XMI
 * whose header supplies the model ID. Each submission registers a BlockingMessageListener on a
 * FakeMessageReceiver under one topic, sends the request and blocks until the listener sees a
 * completed shredder request or 45 seconds pass. Any failure is logged and rethrown as
 * BrabeLiaException, which stops the loads that follow it.
 */
package com.brabelia.installer.server.tasks;

import com.brabelia.api.exception.BrabeLiaException;
import com.brabelia.common.comm.api.Message;
import com.brabelia.common.comm.api.MessageListener;
import com.brabelia.common.comm.platform.CommPlatformPlugin;
import com.brabelia.common.config.CurrentConfiguration;
import com.brabelia.common.config.api.ComponentObject;
import com.brabelia.common.config.api.Configuration;
import com.brabelia.common.config.api.ServiceComponentDefn;
import com.brabelia.core.id.ObjectID;
import com.brabelia.core.id.UUID;
import com.brabelia.installer.InstallerPlugin;
import com.brabelia.installer.transformation.apiimpl.BasicTask;
import com.brabelia.internal.core.xml.xmi.XMIHeader;
import com.brabelia.internal.core.xml.xmi.XMIHeaderReader;
import com.brabelia.metabase.repository.internal.util.XsdToXmiUtil;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;
import com.brabelia.metamodels.db.model.service.IndexingService;
import com.brabelia.metamodels.db.model.service.message.BasicIndexingServiceModelActionRequest;
import com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest;
import com.brabelia.modeler.core.types.DatatypeConstants;
import com.brabelia.platform.resource.MessageReceiver;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.URI;

/**
 * A task whose process method runs every load in sequence; the two inner classes exist only to let
 * submitIndexingServiceRequest block until the service reports completion.
 */
public class LoadBuiltInDatatypesTask extends BasicTask {

    /**
     * Looked up on the system class path and transformed from XSD to XMI, using
     * DatatypeConstants.BUILTIN_DATATYPES_MODEL_UUID as the model ID.
     */
    public static final String BUILT_IN_DATATYPES_MODEL_RESOURCE_NAME = "builtInDataTypes.xsd"; //$NON-NLS-1$
    /**
     * Read as XMI from the system class path; its model ID comes from the XMI header rather than
     * from a constant.
     */
    public static final String BUILT_IN_RELATIONSHIPS_RESOURCE_NAME = "builtInRelationshipTypes.xmi"; //$NON-NLS-1$
    public static final String PRIMITIVE_TYPES_RESOURCE_NAME = "primitiveTypes.xmi"; //$NON-NLS-1$

    /** Base locations */
    public static final String SCHEMA_2001_BASE_REPOSITORY_LOCATION_URI = "www.w3.org/2001/"; //$NON-NLS-1$
    public static final String SCHEMA_1999_BASE_REPOSITORY_LOCATION_URI = "www.w3.org/1999/"; //$NON-NLS-1$
    public static final String SCHEMA_2000_10_BASE_REPOSITORY_LOCATION_URI = "www.w3.org/2000/10/"; //$NON-NLS-1$
    
    /**
     * Passed as the user on every request, on setMessageReceiver and on every send.
     */
    public static final String SETUPMM_USERNAME = "setupmm"; //$NON-NLS-1$
    /**
     * The listener is registered under this topic and every send names it, so both uses must keep
     * the same string.
     */
    public static final String FAKE_MESSAGE_TOPIC = "message"; //$NON-NLS-1$

    /**
     * Message key used by both classpath loaders when a resource cannot be opened; the resource
     * name fills its single parameter.
     */
    private static final String FILE_NOT_LOADED_MESSAGE_KEY = "LoadBuiltInDatatypesTask.file_named_not_obtained_as_a_resource_from_the_classpath"; //$NON-NLS-1$
    
    /**
     * Prefix of every repository path built here; resource names and base locations are appended
     * to it directly, so it keeps its trailing slash.
     */
    public static final String BUILT_IN_MODELS_REP_LOCATION = "/.metadata/"; //$NON-NLS-1$

    public LoadBuiltInDatatypesTask() {
        super();
    }

    /** 
     * @see com.brabelia.installer.transformation.apiimpl.BasicTask#process()
     */
    @Override
    protected void process() throws BrabeLiaException { 
        // Create the indexing service used to load the built-in models
        IndexingService service = null;
        // Any failure while building the service, checked or not, is logged and wrapped, so
        // process never starts loading without a service.
        try {
            service = getIndexingService();
        } catch (Exception e) {
            String msg = InstallerPlugin.Util.getString(
                    "LoadBuiltInDatatypesTask.Unable_to_create_an_Indexing_Service_instance._1"); //$NON-NLS-1$
            logError(e, msg);
            throw new BrabeLiaException(e, msg);
        }

        
        // load the custom types for XSD 2001
        loadBuiltInModelForNamespace("http://www.w3.org/2001/XMLSchema", XsdToXmiUtil.MAGIC_SCHEMA, "MagicXMLSchema.xsd",SCHEMA_2001_BASE_REPOSITORY_LOCATION_URI, service, DatatypeConstants.XML_MAGIC_SCHEMA_UUID_2001);  //$NON-NLS-1$ //$NON-NLS-2$
        // load the XSI definition 
        loadBuiltInModelForNamespace("http://www.w3.org/2001/XMLSchema-instance", XsdToXmiUtil.SCHEMA_INSTANCE, "XMLSchema-instance.xsd",SCHEMA_2001_BASE_REPOSITORY_LOCATION_URI, service, DatatypeConstants.XML_SCHEMA_INSTANCE_UUID_2001); //$NON-NLS-1$ //$NON-NLS-2$
        // load the base set of types for XSD 2001
        loadBuiltInModelForNamespace("http://www.w3.org/2001/XMLSchema", XsdToXmiUtil.SCHEMA_FOR_SCHEMA, "XMLSchema.xsd", SCHEMA_2001_BASE_REPOSITORY_LOCATION_URI, service, DatatypeConstants.XML_SCHEMA_UUID_2001); //$NON-NLS-1$ //$NON-NLS-2$

    
        // load the custom types for XSD 1999
        loadBuiltInModelForNamespace("http://www.w3.org/1999/XMLSchema", XsdToXmiUtil.MAGIC_SCHEMA, "MagicXMLSchema.xsd", SCHEMA_1999_BASE_REPOSITORY_LOCATION_URI, service, DatatypeConstants.XML_MAGIC_SCHEMA_UUID_1999);  //$NON-NLS-1$ //$NON-NLS-2$
        // load the base set of types for XSD 1999
        loadBuiltInModelForNamespace("http://www.w3.org/1999/XMLSchema", XsdToXmiUtil.SCHEMA_FOR_SCHEMA, "XMLSchema.xsd", SCHEMA_1999_BASE_REPOSITORY_LOCATION_URI, service, DatatypeConstants.XML_SCHEMA_UUID_1999); //$NON-NLS-1$ //$NON-NLS-2$

        // load the custom types for XSD 2000_10
        loadBuiltInModelForNamespace("http://www.w3.org/2000/10/XMLSchema", XsdToXmiUtil.MAGIC_SCHEMA, "MagicXMLSchema.xsd", SCHEMA_2000_10_BASE_REPOSITORY_LOCATION_URI, service, DatatypeConstants.XML_MAGIC_SCHEMA_UUID_2000_10);  //$NON-NLS-1$ //$NON-NLS-2$
        // load the base set of types for XSD 2000_10
        loadBuiltInModelForNamespace("http://www.w3.org/2000/10/XMLSchema", XsdToXmiUtil.SCHEMA_FOR_SCHEMA, "XMLSchema.xsd", SCHEMA_2000_10_BASE_REPOSITORY_LOCATION_URI, service, DatatypeConstants.XML_SCHEMA_UUID_2000_10); //$NON-NLS-1$ //$NON-NLS-2$
        
        
   
        // Load the built-in XSD datatypes model
        IndexingServiceModelActionRequest builtInDatatypesRequest = getXsdResourceIndexingServiceRequest(BUILT_IN_DATATYPES_MODEL_RESOURCE_NAME, 
                                                                                                      DatatypeConstants.BUILTIN_DATATYPES_MODEL_UUID);
        // Each submit blocks until completion or timeout, so this model is only loaded after every
        // namespace schema above has finished. A failure here throws before the relationship and
        // primitive models are attempted.
        submitIndexingServiceRequest(builtInDatatypesRequest,service);

        // Load the built-in relationship types model
        IndexingServiceModelActionRequest builtInRelationshipsRequest = getXmiResourceIndexingServiceRequest(BUILT_IN_RELATIONSHIPS_RESOURCE_NAME);
        submitIndexingServiceRequest(builtInRelationshipsRequest,service);

        // Load the primitives model
        IndexingServiceModelActionRequest primitiveTypesRequest = getXmiResourceIndexingServiceRequest(PRIMITIVE_TYPES_RESOURCE_NAME);
        submitIndexingServiceRequest(primitiveTypesRequest,service);
    }
    
    /**
     * Opens the same resource twice. The first stream is used only to read the XMI header for the
     * model UUID, and the second, buffered, becomes the request content that the service reads
     * later.
     */
    private IndexingServiceModelActionRequest getXmiResourceIndexingServiceRequest(String resourceName) throws BrabeLiaException {
        InputStream headerStream = null;
        InputStream parserStream = null;
        try {
            headerStream = ClassLoader.getSystemResourceAsStream(resourceName);
            parserStream = ClassLoader.getSystemResourceAsStream(resourceName);
            BufferedInputStream stream = new BufferedInputStream(parserStream);
            // Either stream being absent is an error. Because the catch below takes every
            // Exception, this BrabeLiaException is caught there and rewrapped with the
            // request-creation message.
            if (headerStream == null || parserStream == null) {
                Object[] params = new Object[] {resourceName};
                String message = InstallerPlugin.Util.getString(FILE_NOT_LOADED_MESSAGE_KEY, params);
                throw new BrabeLiaException(message);
            }
            String fileURI = new StringBuffer(BUILT_IN_MODELS_REP_LOCATION).append(resourceName).toString();
            XMIHeader header = XMIHeaderReader.readHeader(headerStream);
            // Only the header stream is closed on success; the parser stream stays open because
            // the returned request still has to read it.
            headerStream.close();
            String uuid = header.getUUID();
            // Only the text after the first colon is parsed: "x:y" yields "y". With no colon,
            // indexOf returns -1, so substring(0) parses the whole UUID string.
            ObjectID id = UUID.stringToObject(uuid.substring(uuid.indexOf(':')+1));
            BasicIndexingServiceModelActionRequest request = new 
                                                BasicIndexingServiceModelActionRequest(id,
                                                                                       stream,
                                                                                       IndexingServiceModelActionRequest.ADD,
                                                                                       resourceName,
                                                                                       SETUPMM_USERNAME,
                                                                                       fileURI);
            return request;
        } catch (Exception e) {
            // Both streams are closed before reporting. A close failure is ignored so that the
            // original exception is the one wrapped and logged.
            try {
                if (headerStream != null) {
                    headerStream.close();
                }
                if (parserStream != null) {
                    parserStream.close();
                }
            } catch (IOException e2) {
            }
            Object[] params = new Object[] {resourceName};
            String message = InstallerPlugin.Util.getString("LoadBuiltInDatatypesTask.Unable_to_create_a_request_to_load_the_built_in_model_xmi_resource__{0}_into_the_DTC._1", params); //$NON-NLS-1$
            logError(e,message);
            throw new BrabeLiaException(e,message);
        }
    }

    /**
     * Unlike the XMI loader, the model ID is supplied by the caller, because the XMI is generated
     * from the XSD rather than read with a header.
     */
    private IndexingServiceModelActionRequest getXsdResourceIndexingServiceRequest(String resourceName, ObjectID modelUUID) throws BrabeLiaException {
        try {
            InputStream parserStream = ClassLoader.getSystemResourceAsStream(resourceName);
            if (parserStream == null) {
                Object[] params = new Object[] {resourceName};
                String message = InstallerPlugin.Util.getString(FILE_NOT_LOADED_MESSAGE_KEY, params);
                // Only BrabeLiaException is caught below, so this missing-resource error is
                // rewrapped there. Unchecked exceptions from the transform pass through unwrapped.
                throw new BrabeLiaException(message);
            } 
            String fileURI = new StringBuffer(BUILT_IN_MODELS_REP_LOCATION).append(resourceName).toString();
            // The bare resource name serves as both file URIs of the transform, while the
            // repository path fileURI is passed separately and also stored on the request.
            InputStream xmiStream = XsdToXmiUtil.transformXsdToXmiStream(parserStream, URI.createFileURI(resourceName),URI.createFileURI(resourceName),fileURI);
            BufferedInputStream bufXmiStream = new BufferedInputStream(xmiStream);
            BasicIndexingServiceModelActionRequest request = new 
                                                BasicIndexingServiceModelActionRequest(modelUUID,
                                                                                       bufXmiStream,
                                                                                       IndexingServiceModelActionRequest.ADD,
                                                                                       resourceName,
                                                                                       SETUPMM_USERNAME,
                                                                                       fileURI);
            return request;
        } catch (BrabeLiaException e) {
            Object[] params = new Object[] {resourceName};
            String message = InstallerPlugin.Util.getString("LoadBuiltInDatatypesTask.Unable_to_create_a_request_to_load_the_built_in_model_xsd_resource__{0}_into_the_DTC._2", params); //$NON-NLS-1$
            logError(e,message);
            throw new BrabeLiaException(e,message);
        }
    }

    /**
     * Returns null when XsdToXmiUtil has no built-in stream for the namespace and schema type. The
     * caller treats null as a skip and logs a warning. Other failures propagate as Exception for
     * the caller to wrap.
     */
    private IndexingServiceModelActionRequest getBuiltInXsdResourceIndexingServiceRequest(String schemaNamespace, int schemaType, String resourceName, String repLocationURI, ObjectID modelUUID) throws Exception {
            String fileURI = new StringBuffer(BUILT_IN_MODELS_REP_LOCATION).append(repLocationURI).toString();
      	    // Here the repository path itself is used, unmodified by createURI, as both URIs, in
      	    // contrast to the file URIs built from the bare name for the classpath XSD.
      	    InputStream xmiStream = XsdToXmiUtil.getBuiltInXSDXMIStream(schemaNamespace, schemaType, URI.createURI(fileURI),URI.createURI(fileURI),fileURI);
      	    if (xmiStream == null) {
      	        return null;
      	    }
      	    
            BufferedInputStream bufXmiStream = new BufferedInputStream(xmiStream);
            BasicIndexingServiceModelActionRequest request = new 
                                                BasicIndexingServiceModelActionRequest(modelUUID,
                                                                                       bufXmiStream,
                                                                                       IndexingServiceModelActionRequest.ADD,
                                                                                       resourceName,
                                                                                       SETUPMM_USERNAME,
                                                                                       fileURI);
            return request;
    }

    /**
     * Sends one request and waits for its completion. A new listener and receiver are made for
     * every call, so done starts false and a completion message from an earlier request cannot
     * satisfy this one.
     */
    private void submitIndexingServiceRequest(IndexingServiceModelActionRequest request, IndexingService service) throws BrabeLiaException {
        // send the request and wait (up to 45 seconds) for it to complete
        BlockingMessageListener listener = new BlockingMessageListener();
        FakeMessageReceiver receiver = new FakeMessageReceiver();
        receiver.addListener(FAKE_MESSAGE_TOPIC, listener);
        
        try {
            // The fresh receiver is installed on the service before the send so that the
            // completion message can reach this call's listener.
            service.setMessageReceiver(receiver,new Properties(),SETUPMM_USERNAME);
            service.send(request,FAKE_MESSAGE_TOPIC,SETUPMM_USERNAME);
            synchronized(listener) {
                // wait(45000) returns on notifyAll or after 45 seconds, whichever comes first; a
                // timeout fails the task, so no model loads before the one ahead of it has finished.
                // A completion that came before this point is not waited for.
                if (!listener.done) {
                    listener.wait(45000);
                }
                if (!listener.done) {
                    // Thrown when the wait ended without completion, either by the 45-second
                    // timeout or by a wakeup that left done false. The catch below wraps it with
                    // the model name.
                    throw new TimeoutException();
                }
            }
        } catch (Exception e) {
            Object[] params = new Object[] {request.getModelName()}; 
            String message = InstallerPlugin.Util.getString("LoadBuiltInDatatypesTask.Submitting_a_request_to_load_the_built_in_model_resource__{0}_caused_the_following_error._3",params); //$NON-NLS-1$
            logError(e,message);
            throw new BrabeLiaException(e,message);
        }        
    }

    private IndexingService getIndexingService() throws Exception {
        IndexingService service = new IndexingService();
        // The live system properties are edited and written back, so the removal affects the whole
        // JVM, not just this task.
        Properties systemProps = System.getProperties();
        // Removing "brabelia.config.none" and then resetting CurrentConfiguration makes the
        // following getConfiguration read a real configuration; the removal has to come before the
        // reset.
        systemProps.remove("brabelia.config.none");  //$NON-NLS-1$
        System.setProperties(systemProps);
        CurrentConfiguration.reset();
        Configuration config = CurrentConfiguration.getConfiguration();
        // The service definition is looked up by the fixed name "IndexingService", which is also
        // the key used for the resource properties below.
        ServiceComponentDefn defn = config.getServiceComponentDefn("IndexingService"); //$NON-NLS-1$
        if (defn == null) {
            String msg = InstallerPlugin.Util.getString("LoadBuiltInDatatypesTask.There_was_a_problem_retreiving_the_ServiceComponentDefn_object_from_the_current_Configuration_for_the_id_name__{0}_4", //$NON-NLS-1$
                                                        new Object[] {"IndexingService"}); //$NON-NLS-1$
            logError(msg);
            throw new BrabeLiaException(msg);
        }
 
        // Resource properties are merged over the definition's properties, so on a duplicate key
        // the resource value wins. The queue-checking flag is set last, which makes it override
        // both.
        Properties serviceProps = ((ComponentObject)defn).getProperties();
        Properties resourceProps = CurrentConfiguration.getResourceProperties("IndexingService"); //$NON-NLS-1$
        serviceProps.putAll(resourceProps);
        serviceProps.setProperty("turnoff.queue.checking","true");  //$NON-NLS-1$ //$NON-NLS-2$
        // The merged properties go to initForTest rather than to any other initialisation path.
        service.initForTest(serviceProps);
        return service;
    }
    
    /**
     * Logs the model being loaded, then builds and submits its request, or logs a warning when no
     * built-in stream exists. Any exception, including a submit timeout, is logged and rewrapped,
     * which aborts process.
     */
    private void loadBuiltInModelForNamespace(String namespace , int schemaType, String schemaTypeName, String repModelLocation, IndexingService service, ObjectID modelID) throws BrabeLiaException {
        try {
            Object[] params = new Object[] {schemaTypeName, namespace};
            String logMessage = InstallerPlugin.Util.getString("LoadBuiltInDatatypesTask.The_model_with_name__{0}_and_namespace__1",params); //$NON-NLS-1$
            logInfo(logMessage);

            IndexingServiceModelActionRequest builtInDatatypesRequest = getBuiltInXsdResourceIndexingServiceRequest(namespace, 
                                                                                                               schemaType,
                                                                                                               schemaTypeName,
                                                                                                               new StringBuffer(repModelLocation).append(schemaTypeName).toString(),
                                                                                                               modelID);
            
            // if this schema is not part of our libary, it will return null and we will skip
            if (builtInDatatypesRequest != null) {
            	submitIndexingServiceRequest(builtInDatatypesRequest,service);
            } else {
                String msg = InstallerPlugin.Util.getString("LoadBuiltInDatatypesTask.The_builtInResource__{0}_with_namespace_{1}_was_not_found_in_the_global_xsd_resource_set._1",params); //$NON-NLS-1$
                logWarning(msg);
            }
        } catch (Exception e) {
            Object[] params = new Object[] {schemaTypeName};
            String msg = InstallerPlugin.Util.getString("LoadBuiltInDatatypesTask.Unable_to_load_the_built_in_resource_for_the_XMLSchema_2001_standard_schemas_named__{0}._2",params); //$NON-NLS-1$
            logError(e,msg);
            throw new BrabeLiaException(e,msg);
        }
    }
    

    /**
     * Maps each topic to a list of listeners. Every method is synchronized on the receiver, so
     * registration and delivery do not interleave.
     */
    public class FakeMessageReceiver implements MessageReceiver {

        private Map topicsToListeners = new HashMap();
        
        /**
         * Delivers to every listener for the topic in registration order. With no list for the
         * topic, the message is logged as an error and dropped.
         */
        public synchronized void receive(String topic, Message message) {
            List listeners = (List) topicsToListeners.get(topic);
            if (listeners != null) {
                Iterator iter = listeners.iterator();
                while (iter.hasNext()) {
                    MessageListener listener = (MessageListener) iter.next();
                    listener.deliverMessage(message, topic);
                }
            } else {
                Object[] params = new Object[] {message, topic};
                CommPlatformPlugin.Util.log(IStatus.ERROR,  CommPlatformPlugin.Util.getString("PlatformMessageReceiver.Unable_to_receive_message_[{0}],_no_listeners_for_topic_[{1}]", params)); //$NON-NLS-1$
            }
        }

        /**
         * Appends without checking for duplicates, so a listener added twice for a topic receives
         * each message twice.
         */
        public synchronized void addListener(String topic, MessageListener listener) {
            List listeners = (List) topicsToListeners.get(topic);
            if (listeners == null) {
                listeners = new ArrayList();
            }
            listeners.add(listener);
            topicsToListeners.put(topic, listeners);
        }

        /**
         * Drops the topic's entry once its list is empty, so later messages for that topic take
         * the no-listeners branch in receive.
         */
        public synchronized void removeListener(String topic, MessageListener listener) {
            List listeners = (List) topicsToListeners.get(topic);
            if (listeners != null) {
                listeners.remove(listener);
                if (listeners.isEmpty()) {
                    topicsToListeners.remove(topic);
                }
            }
        }
    } // class

    /**
     * Sets done once it sees a completed shredder request and wakes the thread waiting in
     * submitIndexingServiceRequest.
     */
    public class BlockingMessageListener implements MessageListener {
        /**
         * Set by deliverMessage and tested by submitIndexingServiceRequest, both while holding
         * this listener's monitor.
         */
        boolean done;

        public void deliverMessage(Message message, String messageKey) {
            // Messages of any other type, and shredder requests not yet completed, are ignored and
            // leave done false.
            if (message instanceof MetabaseRepositoryShredderComponentRequest) {
                MetabaseRepositoryShredderComponentRequest request = 
                    (MetabaseRepositoryShredderComponentRequest) message;
                if (request.isCompleted()) {
                    synchronized(this) {
                        done = true;
                        // notifyAll wakes the waiting thread; because done is already true, that
                        // thread skips the timeout check.
                        notifyAll();
                    }
                }
            }
        }
    }
}
