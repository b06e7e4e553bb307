package com.brabelia.metamodels.db.model.processing;

import com.brabelia.core.collection.NonSynchronizedStack;
import com.brabelia.core.id.IDGenerator;
import com.brabelia.core.id.UUID;
import com.brabelia.core.util.StringUtil;
import com.brabelia.metamodels.db.core.MetamodelsDBConstants;
import com.brabelia.metamodels.db.core.URIHelper;
import com.brabelia.metamodels.db.core.jdbc.JDBCNames;
import com.brabelia.metamodels.db.core.jdbc.JDBCTranslator;
import com.brabelia.metamodels.db.model.DBModelPlugin;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;
import com.brabelia.metamodels.db.model.exception.IDException;
import com.brabelia.metamodels.db.model.exception.ProcessingException;
import com.brabelia.metamodels.db.model.processing.helper.IDHelper;
import com.brabelia.metamodels.db.model.processing.helper.ObjectToDBMappingHelper;
import com.brabelia.metamodels.db.model.statement.StatementTarget;
import com.brabelia.modeler.core.util.UriPathConverter;
import com.brabelia.modeler.internal.core.util.BasicUriPathConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XMIModelProcessorHandler is the SAX ContentHandler implementation that encodes the logic of parsing through the XML
 * content of a model file. The insert data built while parsing is handed to an instance of StatementTarget, which persists it.
 * <p>
 * The handler uses a stack to keep track of the current parsing status. The object instances which are stored in the stack are
 * MetaclassInstance or FeatureInstance instances. Due to the hierarchical nature of the input stream, the most recent object
 * pushed onto the stack is the parent of the currently encountered element, which is a convenient way to retrieve parent objects
 * or to add values to the parent object's data structures. A representative input stream would be as follows (this is a heavily
 * stripped down example):
 * </p>
 * <pre>
 * &lt;uml:Package xmi:id="foo" name="PhysicalModel" visibility="public"&gt;
 * &lt;xmi:extension&gt;
 * &lt;uml:ExtensionOfElement xmi:href="pathToExtendedELementXMIFile.eumx#extendedElementID"/&gt;
 * &lt;xmi:extension/&gt;
 * &lt;ownedAttribute name="catalog" visibility="public"/&gt;
 * &lt;Table xmi:id="extendedElementID"&gt;
 * &lt;ownedAttribute name="foo" visibility="public"/&gt;
 * &lt;ownedAttribute name="bar" visibility="public"/&gt;
 * &lt;/Table&gt;
 * &lt;ownedAttribute name="schema" visibility="public"/&gt;
 * &lt;ElementExtension xmi:href="pathToExtendedELementXMIFile.eumx#extendedElementID"/&gt;
 * &lt;/xmi:extension&gt;
 * &lt;Schema xmi:id="bar" name="foo" nameInSource="bar"&gt;
 * &lt;nameInBinding xsi:type="uml:LiteralString" value="foo"/&gt;
 * &lt;/Schema&gt;
 * &lt;/uml:Package&gt;
 * </pre>
 * <p>
 * An element carrying an XMI "href" or "idref" attribute, such as
 * </p>
 * <pre>
 * &lt;ElementExtension xmi:href="pathToExtendedELementXMIFile.eumx#extendedElementID"/&gt;
 * </pre>
 * <p>
 * is not treated as a metaclass instance but as a reference feature of its parent MetaclassInstance, and a row is added to the
 * relationships table for it.
 * </p>
 * 
 * @see StatementTarget
 */
public abstract class XMIModelProcessorHandler extends DefaultHandler {

    /**
     * The name of the root element in the XMI file.
     */
    protected static final String ROOT_XMI_ELEMENT_NAME = "XMI"; //$NON-NLS-1$

    /**
     * The name of the XMI "uuid" attribute.
     */
    protected static final String XMI_UUID_ATTRIBUTE_NAME = "uuid"; //$NON-NLS-1$

    protected static final String XMI_ID_ATTRIBUTE_NAME = "id"; //$NON-NLS-1$

    /**
     * The name of the XMI "href" attribute.
     */
    protected static final String HREF_ATTRIBUTE_NAME = "href"; //$NON-NLS-1$

    /**
     * The name of the XMI "idref" attribute.
     */
    protected static final String IDREF_ATTRIBUTE_NAME = "idref"; //$NON-NLS-1$
    
    /**
     * The name of the XMI &quot;type&quot; attribute.
     */
    protected static final String TYPE_ATTRIBUTE_NAME = "type"; //$NON-NLS-1$

    /**
     * The name of the &quot;name&quot; attribute
     */
    protected static final String NAME_ATTRIBUTE = "name"; //$NON-NLS-1$

    /**
     * The XMI namespace URI.
     */
    private static final String XMI_URI = "http://www.omg.org/XMI"; //$NON-NLS-1$

    /**
     * The XMI Schema namespace URI.
     */
    private static final String XSI_URI = "http://www.w3.org/2001/XMLSchema-instance"; //$NON-NLS-1$
    
    // CONSTANTS

    /** The number of columns in an insert data list to be loaded to the index table. */
    private static final int INDEX_TABLE_COLUMN_COUNT = 16;

    /** The number of columns in an insert data list to be loaded to the relationships table. */
    private static final int RELATIONSHIPS_TABLE_COLUMN_COUNT = 11;

    /** The number of items of information needed to describe a model ID (UUID or logical). */
    private static final int MODEL_ID_DATA_LENGTH = 4;

    /**
     * The Collection of namespaces that identify those attributes in an XMI file that do not correspond to metamodel features and
     * should be ignored.
     */
    private static final Collection notFeaturesNamespaces = new ArrayList();
    
    // STATIC INITIALIZATION

    static {
        // createMetaclassInstance skips attributes in these namespaces.
        notFeaturesNamespaces.add(XMI_URI);
        notFeaturesNamespaces.add(XSI_URI);
    }

    // attribute instance vars

    // ------------------------------------------------------------------------------------------------------------------
    // I M P L E M E N T A T I O N
    // ------------------------------------------------------------------------------------------------------------------

    /**
     * A Map indexed on the strings representing the data in XMI UUID and ID values, and valued by the Object representing the DB
     * ID generated or resolved for that value.
     */
    private final Map lgclIDsToDBID;

    /**
     * This instance stack maintains the objects added to the stack as the input stream is parsed. These objects correspond to
     * either a feature instance or a metaclass instance, as explained in the class javadocs.
     */
    private final NonSynchronizedStack objectInstanceStack;

    /**
     * The instance of StatementTarget which will persist the insert data to the database.
     */
    private final StatementTarget target;

    /**
     * The instance of IDGenerator used to create the DB IDs indexed on the ID and/or UUID XML attributes.
     */
    private final IDGenerator idGenerator;

    /**
     * The IDHelper implementation used to retrieve database IDs of all metamodel, metaclass, and feature URIs encountered in the
     * stream.
     */
    private final IDHelper idHelper;

    /**
     * The ObjectToDBMappingHelper instance that provides the insert statements, table names and feature types for metaclasses.
     */
    private final ObjectToDBMappingHelper insertMappingHelper;

    /**
     * This maps the prefixes used to identify namespaces to a stack of the namespace URIs currently mapped to that prefix, as
     * maintained by startPrefixMapping and endPrefixMapping.
     */
    private final Map prefixToURIMapping;

    /**
     * The request instance that has been sent to the service adapter.
     */
    private final MetabaseRepositoryShredderComponentRequest request;

    /**
     * This holds the namespace URIs declared in the document, without the XMI namespace and
     * without duplicates.
     */
    private final List metamodelIDs;

    /**
     * The List of data identifying the model being processed; built lazily by getModelIDData.
     */
    private List modelIDData;
    
    private final UriPathConverter converter = new BasicUriPathConverter();

    /**
     * Construct an instance of XMIModelProcessorHandler.
     * 
     * @param theIDGenerator The IDGenerator that will generate ID objects to populate both the metaclass IDs as well as the
     *        metaclass feature IDs.
     * @param theIDHelper The IDHelper instance that will obtain IDs for the metaclass and feature objects encountered in the input
     *        stream.
     * @param theInsertMappingHelper The ObjectToDBMappingHelper instance that responds to insert supporting calls for metaclass
     *        and feature names for created metaclass and feature objects.
     * @param theRequest the component request sent to the model processor
     * @param theTarget The StatementTarget instance that accepts the insert statements when they are created, and executes them
     *        against the appropriate database
     * @throws IllegalArgumentException if the request, target, ID generator or ID helper is null
     */
    public XMIModelProcessorHandler( final IDGenerator theIDGenerator,
                                     final IDHelper theIDHelper,
                                     final ObjectToDBMappingHelper theInsertMappingHelper,
                                     final MetabaseRepositoryShredderComponentRequest theRequest,
                                     final StatementTarget theTarget ) {
        // exit early if One of the necessary arguments is null
        if (theRequest == null) {
            throw new IllegalArgumentException(DBModelPlugin.Util.getString("XMIModelProcessorHandler.Attempt_to_initialize_XMIModelProcessorHandler_with_a_null_ResponseMessage.__Unable_to_initialize_1")); //$NON-NLS-1$
        }

        // exit early if One of the necessary arguments is null
        if (theTarget == null) {
            throw new IllegalArgumentException(DBModelPlugin.Util.getString("XMIModelProcessorHandler.The_target_instance_passed_to_the_initialize_method_of_the_XMIModelProcessorHandler_was_null.__Unable_to_initialize._1")); //$NON-NLS-1$
        }

        // The ID generator and ID helper share one error message.
        if (theIDGenerator == null) {
            throw new IllegalArgumentException(DBModelPlugin.Util.getString("XMIModelProcessorHandler.Constructor_args_null")); //$NON-NLS-1$
        }

        if (theIDHelper == null) {
            throw new IllegalArgumentException(DBModelPlugin.Util.getString("XMIModelProcessorHandler.Constructor_args_null")); //$NON-NLS-1$
        }

        this.idGenerator = theIDGenerator;
        this.idHelper = theIDHelper;
        this.insertMappingHelper = theInsertMappingHelper;
        this.target = theTarget;
        this.request = theRequest;
        this.lgclIDsToDBID = new HashMap();
        this.prefixToURIMapping = new HashMap();
        this.metamodelIDs = new ArrayList();
        this.objectInstanceStack = new NonSynchronizedStack();
    }

    /**
     * Construct an instance with a default IDGenerator and no target, helpers or request.
     */
    protected XMIModelProcessorHandler() {
        this.idGenerator = new IDGenerator();
        this.lgclIDsToDBID = new HashMap();
        this.prefixToURIMapping = new HashMap();
        this.metamodelIDs = new ArrayList();
        this.objectInstanceStack = new NonSynchronizedStack();
        this.target = null;
        this.idHelper = null;
        this.insertMappingHelper = null;
        this.request = null;
    }

    /**
     * Receive notification of character data.
     * 
     * @param ch The characters.
     * @param start The start position in the character array.
     * @param length The number of characters to use from the character array.
     * @exception org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception.
     * @see org.xml.sax.ContentHandler#characters
     */
    public void characters( final char[] ch,
                            final int start,
                            final int length ) throws SAXException {
        // SAX may split one text node into several calls, so each chunk is appended to the feature
        // instead of replacing its value.
        final Object stackObject = objectInstanceStack.peek();

        // add the character data if stackObject is a FeatureInstance;
        // do nothing if not.
        if (stackObject instanceof FeatureInstance) {
            final FeatureInstance featureInstance = (FeatureInstance)stackObject;
            StringBuffer buffer = new StringBuffer();
            buffer.append(ch, start, length);
            featureInstance.addCharacterData(buffer.toString());
        }
    }

    /**
     * Receive notification of the end of a document.
     * 
     * @exception org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception.
     * @see org.xml.sax.ContentHandler#endDocument
     */
    public void endDocument() throws SAXException {
        try {
            this.loadMetamodelsToModelsIntersectTable(getModelIDData());
        } catch (ProcessingException e) {
            final Object[] params = {request.getModelName()};
            final String errorMessage = DBModelPlugin.Util.getString("XMIModelProcessorHandler.Unable_to_load_the_metamodels_for_the_model__{0}_1", params); //$NON-NLS-1$
            DBModelPlugin.Util.log(IStatus.ERROR, e, errorMessage);
            // A failure to load metamodels is recorded as a warning and does not fail the parse.
            request.addWarningStatus(errorMessage, e);
        }
    }

    /**
     * Receive notification of the end of an element.
     * 
     * @param theUri The Namespace URI, or the empty string if the element has no Namespace URI or if Namespace processing is not
     *        being performed.
     * @param theLocalName The local name (without prefix), or the empty string if Namespace processing is not being performed.
     * @param theQName The qualified XML name (with prefix), or the empty string if qualified names are not available.
     * @exception org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception.
     * @see org.xml.sax.ContentHandler#endElement
     */
    public void endElement( final String theUri,
                            final String theLocalName,
                            final String theQName ) throws SAXException {

        // first retrieve the most recent object added to the stack
        final Object instance = objectInstanceStack.pop();

        // a metaclass instance is handed to the target; a feature instance is added to its parent metaclass instance
        if (instance instanceof MetaclassInstance) {
            final MetaclassInstance metaclassInstance = (MetaclassInstance)instance;

            // The metaclass row is handed to the target only at the end tag, after child feature
            // elements have set their values on the instance.
            target.put(metaclassInstance.getStatement(), metaclassInstance.getInsertData(), metaclassInstance.getSQLTypesForValues(), request);
        } else if (instance instanceof FeatureInstance) {

            // process the ending feature instance to add it and its children state to the parent
            final FeatureInstance featureInstance = (FeatureInstance)instance;
            // After the pop, the top of the stack is the parent of the ending element.
            final Object parentObject = objectInstanceStack.peek();

            // parent object should be non-null and be a metaclass instance
            if (parentObject instanceof MetaclassInstance) {
                final MetaclassInstance metaclassInstance = (MetaclassInstance)parentObject;
                metaclassInstance.setFeatureValue(featureInstance.getFeatureURI(), featureInstance.getFeatureValue());
            } else {
                final Object[] params = {featureInstance.getFeatureURI()};
                final String errorMessage = (DBModelPlugin.Util.getString("XMIModelProcessorHandler.Unable_to_parse_the_model_file.__It_was_determined_that_there_was_1", params) + DBModelPlugin.Util.getString("XMIModelProcessorHandler.a_feature_in_the_file__{0}_was_encountered_in_a_situation_where_it_appears_that_2", params) + DBModelPlugin.Util.getString("XMIModelProcessorHandler.its_parent_was_not_of_an_object_type_defined_as_a_metaclass_in_the_known_metamodels._3", params)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                DBModelPlugin.Util.log(IStatus.ERROR, errorMessage);
                throw new SAXException(errorMessage);
            }
        }
    }

    /**
     * Receive notification of the end of an XML Namespace prefix mapping.
     * 
     * @param thePrefix The Namespace prefix being declared.
     * @exception org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception.
     * @see org.xml.sax.ContentHandler#endPrefixMapping
     */
    public void endPrefixMapping( final String thePrefix ) throws SAXException {
        // Popping restores the URI the prefix had before a nested redeclaration. An unknown prefix
        // is ignored.
        NonSynchronizedStack stack = (NonSynchronizedStack)prefixToURIMapping.get(thePrefix);

        if (stack != null) {
            stack.pop();
        }
    }

    /**
     * Receive notification of the beginning of a document.
     * 
     * @exception org.xml.sax.SAXException SAX exception, possibly wrapping another exception.
     * @see org.xml.sax.ContentHandler#startDocument
     */
    public void startDocument() throws SAXException {
        this.loadModelsTable(getModelIDData());
    }

    /**
     * Receive notification of the start of an element.
     * 
     * @param nsURI The Namespace URI, or the empty string if the element has no Namespace URI or if Namespace processing is not
     *        being performed.
     * @param localName The local name (without prefix), or the empty string if Namespace processing is not being performed.
     * @param qName The qualified XML name (with prefix), or the empty string if qualified names are not available.
     * @param attr The Attributes attached to the element. If there are no attributes, it shall be an empty Attributes object.
     * @exception org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception.
     * @see org.xml.sax.ContentHandler#startElement
     */
    public void startElement( final String nsURI,
                              final String localName,
                              final String qName,
                              final Attributes attr ) throws SAXException {

        Object stackObject = null; // object to add to the stack

        // The root XMI element gets no stack entry and no row. Every other element pushes exactly
        // one entry below, so the stack depth follows element nesting.
        if (!ROOT_XMI_ELEMENT_NAME.equals(localName) || !XMI_URI.equals(nsURI)) {

            // get the parent of the element being added; null if the element is a top-level element
            Object parentInstance = objectInstanceStack.peek();
            List parentIDData = null; // information identifying the parent
            String parentMetaclassURI = null;

            if (parentInstance == null) {
                // top-level element: use ID data built from null values for the parent
                parentIDData = getDBIDToInsertDataList(null, null);
            } // endif -- the most recent object on the stack is null, which indicates the root element
            else if (parentInstance instanceof MetaclassInstance) {

                MetaclassInstance metaclass = (MetaclassInstance)parentInstance;
                parentIDData = metaclass.getIDData();
                parentMetaclassURI = metaclass.getMetaclassURI();
            } // endif -- the most recent object on the stack is a MetaclassInstance
            else if (parentInstance instanceof FeatureInstance) {
                // A feature element must be a leaf; an element inside one cannot be placed, so
                // parsing stops and the error is also recorded on the request.
                final Object[] params = {localName};
                final String errorMessage = (DBModelPlugin.Util.getString("XMIModelProcessorHandler.Unable_to_parse_the_model_file.__The_element__{0}_was_determined_to_4", params) + DBModelPlugin.Util.getString("XMIModelProcessorHandler.be_the_child_of_an_element_which_was_determined_to_be_a___feature__.__This_violates_5", params) + DBModelPlugin.Util.getString("XMIModelProcessorHandler.the_XMI_specification_for_a_model_file._6", params)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                DBModelPlugin.Util.log(IStatus.ERROR, errorMessage);
                request.addErrorStatus(errorMessage, null);
                throw new SAXException(errorMessage);
            } // endif -- the most recent object on the stack is a FeatureInstance

            String metaClassURI = getMetaClassURIForElement(nsURI, localName, qName, attr);

            // is the element a metaclass instance or a feature instance?
            if (metaClassURI != null) {
                long metaClassURIID;

                try {
                    // A lookup failure for the metaclass ID aborts the parse as a SAXException.
                    metaClassURIID = this.idHelper.getMetaClassTypeID(metaClassURI, request.getUserName());
                } catch (IDException e) {
                    throw new SAXException(e);
                }

                // the metaClassURI is not null, so create a MetaclassInstance instance.
                final List idInsertData = this.getIDInsertData(attr);
                final String insertStatement = insertMappingHelper.getInsertStatementForMetaclassURI(metaClassURI);

                // create the metaclass instance object to add to the stack
                try {
                    stackObject = createMetaclassInstance(metaClassURI, metaClassURIID, attr, idInsertData, insertStatement);
                } catch (final ProcessingException e) {
                    throw new SAXException(e);
                }

                // process the element for the index table
                processElementForIndexTable(metaClassURI, metaClassURIID, attr, idInsertData, parentIDData);

            } // endif -- looks like element correspond to a metaclass instance
            else if (parentInstance == null) {

                // Cannot have a feature without a metaclass ancestor
                // in this case, just log a message and skip the element
                final Object[] params = {localName};
                // A feature with no metaclass ancestor is only reported at INFO level. The element
                // is skipped and a null is pushed for it.
                final String errorMessage = (DBModelPlugin.Util.getString("XMIModelProcessorHandler.Unable_to_parse_the_model_file._The_element_{0}_was_determined_7", params) + DBModelPlugin.Util.getString("XMIModelProcessorHandler.to_be_a_feature_of_an_entity,_but_its_parent_element_could_not_be_determined_to_be__8", params) + DBModelPlugin.Util.getString("XMIModelProcessorHandler.a_metaclass_instance._9", params)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                DBModelPlugin.Util.log(IStatus.INFO, errorMessage);
                request.addInfoStatus(errorMessage, null);
            } // .. parent cannot be null
            else {
                // this element does not correspond to a metaclass - it is a feature instance

                // first parse it for references to determine which feature is being defined.

                String idString = null;

                // get the href and idref values
                String hrefAttrValue = getAttrValue(XMI_URI, HREF_ATTRIBUTE_NAME, attr);
                String idrefAttrValue = getAttrValue(XMI_URI, IDREF_ATTRIBUTE_NAME, attr);

                // set the idString to hrefAttrValue if not null, otherwise make it idrefAttrValue
                if (hrefAttrValue != null) {
                    idString = hrefAttrValue;
                } // endif -- have a non-null href value

                else if (idrefAttrValue != null) {
                    idString = idrefAttrValue;
                } // endif -- have a non-null idref value

                MetaclassInstance metaclass = (MetaclassInstance)parentInstance;

                if (idString != null) {

                    // at least one of the href and idref attributes is defined for the element
                    final String featureURI = URIHelper.getFeatureURI(parentMetaclassURI, localName);
                    long featureID;

                    try {
                        featureID = this.idHelper.getMetaClassFeatureID(featureURI, request.getUserName());
                    } catch (IDException e) {
                        throw new SAXException(e);
                    }

                    // make the feature ID the value of the parent's featureURI feature
                    metaclass.setFeatureValue(featureURI, new Long(featureID));

                    // make an entry in the relationships table for the relationship between the parent and the referenced object
                    processAttributeForRelationshipsTable(metaclass, parentIDData, idString, new Long(featureID), false);
                } else {
                    // create a feature object to receive the element's character data
                    final String metaclassURI = metaclass.getMetaclassURI();
                    final String featureURI = URIHelper.getFeatureURI(metaclassURI, localName);
                    stackObject = new FeatureInstance(featureURI);
                }

            } // endif -- looks like element does not correspond to a metaclass instance

            // finally add the object generated for the element to the stack
            objectInstanceStack.push(stackObject);
        } // endif -- not the root element
    }

    /**
     * Receive notification of the beginning of an XML Namespace prefix mapping.
     * 
     * @param thePrefix The Namespace prefix being declared.
     * @param theUri The Namespace URI (i.e., the prefix mapping target).
     * @exception org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception.
     * @see org.xml.sax.ContentHandler#startPrefixMapping
     */
    public void startPrefixMapping( final String thePrefix,
                                    final String theUri ) throws SAXException {
        // Each prefix keeps a stack of URIs, so a redeclaration in a nested element shadows the
        // outer binding only until its endPrefixMapping.
        NonSynchronizedStack stack = (NonSynchronizedStack)prefixToURIMapping.get(thePrefix);

        if (stack == null) {
            stack = new NonSynchronizedStack();
            stack.push(theUri);
            prefixToURIMapping.put(thePrefix, stack);
        } // endif -- stack not found in the prefixToURIMapping Map;
        else {
            stack.push(theUri);
        } // endif -- stack found in prefixToURIMapping Map

        // Each declared namespace except XMI is recorded once, in first-seen order. endDocument
        // loads these into the model/metamodel intersect table.
        if (!metamodelIDs.contains(theUri)) {
            if (!XMI_URI.equals(theUri)) {
                metamodelIDs.add(theUri); // add to list of metamodel URIs
            }
        }
    }

    /**
     * Return the list of values to insert describing the ID of an object.
     * 
     * @param theDBID The Object that corresponds to this object's DB ID
     * @param theLogicalID The string representation of the ID corresponding to this object
     * @return The List of data to insert describing the ID that identifies a unique object in the system.
     */
    public abstract List getDBIDToInsertDataList( final Object theDBID,
                                                  final String theLogicalID );

    /**
     * This method provides a database implementation dependent means of determining whether an input string represents a value that
     * represents an object contained in a XMI file that corresponds to an entry that is persisted in the database.
     * 
     * @param theTempID The String representing the file version representation
     * @return True if the String is a database representation of a database-persisted object; false otherwise
     */
    public abstract boolean representsADBID( final String theTempID );

    /**
     * This method returns the database persistence layer representation of a string that represents a database-persisted ID that is
     * contained in an XMI file.
     * 
     * @param theTempID The String representing the database persisted ID that is contained in an XMI file.
     * @return the database persistence layer representation of the String
     * @see #representsADBID
     */
    public abstract Object getDBIDForString( final String theTempID );

    /**
     * Convenience method to return the most recently encountered URI that is associated with the prefix. If a URI has not been
     * defined, null is returned.
     * 
     * @param prefix The prefix to look up a URI
     * @return the namespace; may be null
     */
    private String getNamespace( final String prefix ) {
        String namespace = null;
        NonSynchronizedStack stack = (NonSynchronizedStack)prefixToURIMapping.get(prefix);
        if (stack != null) {
            if (stack.size() > 0) {
                namespace = (String)stack.peek();
            }
        }
        return namespace;
    }

    /**
     * Look at the XMI "uuid" and "id" attributes and return the insert data describing the ID of the element. If there is no
     * "uuid" attribute, a new DB ID is created using the internal IDGenerator and associated with the logical ID, if any.
     * 
     * @param attr The value of for the attr parameter in startElement.
     * @return the list of Objects to insert describing the ID of the given attributes
     * @see org.xml.sax.ContentHandler#startElement
     */
    protected List getIDInsertData( final Attributes attr ) {

        // test input parameter
        if (attr == null) {
            throw new IllegalArgumentException(DBModelPlugin.Util.getString("XMIModelProcessorHandler.The_Attributes_Object_instance_passed_into_the_getIDInsertData_method_was_null.__This_is_not_a_valid_parameter_value._1")); //$NON-NLS-1$
        }

        // There are three cases: no uuid (mint a new ID), a uuid that is already a DB ID (use it),
        // and any other uuid (treat it as a logical key in the map).
        final String uuidString = getAttrValue(XMI_URI, XMI_UUID_ATTRIBUTE_NAME, attr);
        List idInsertData = null;

        if (uuidString == null) {

            // XMI UUID attribute is null; an ID minted earlier for a reference to this element is reused
            String logicalID = getLogicalIDFromAttributes(attr);
            final Object dbID = logicalID != null && lgclIDsToDBID.containsKey(logicalID) ? lgclIDsToDBID.get(logicalID) : idGenerator.create();

            if (logicalID != null) {
                lgclIDsToDBID.put(logicalID, dbID);
            } // endif -- a logical ID is defined
            else {
                // Without a logical ID, the new DB ID's string form fills the logical column, and
                // nothing is added to the map.
                logicalID = dbID.toString();
            } // endif -- no logical ID

            idInsertData = getDBIDToInsertDataList(dbID, logicalID);
        } // endif -- no UUID attribute
        else if (representsADBID(uuidString)) {

            final Object dbID = getDBIDForString(uuidString);
            String lgclID = getLogicalIDFromAttributes(attr);
            if (lgclID != null) {
                lgclIDsToDBID.put(lgclID, dbID);
            } // endif -- a LGCL ID is defined
            idInsertData = getDBIDToInsertDataList(dbID, lgclID);
        } // endif -- uuidString represents a database assigned ID
        else {
            // uuid string is not null, and does not represent a db ID. this must be a logical ID - so look up at the map.

            Object dbID = lgclIDsToDBID.get(uuidString);
            if (dbID == null) {
                // the db ID for the uuid string is not found in the map - look up the logical ID from the attributes,
                // and if that is not mapped either, mint a new ID using the IDGenerator
                String logicalID = getLogicalIDFromAttributes(attr);

                // A uuid not yet mapped may still resolve through the element's logical ID, so an
                // ID minted earlier for a forward reference is reused.
                dbID = lgclIDsToDBID.get(logicalID);
                if (dbID == null) {
                    dbID = idGenerator.create();
                    // Both the uuid and the logical ID map to the same new DB ID, so later lookups
                    // by either key find it.
                    lgclIDsToDBID.put(uuidString, dbID);
                    if (logicalID != null) {
                        lgclIDsToDBID.put(logicalID, dbID);
                    } // endif -- the logical ID is not null
                } // endif -- XMI "uuid" and "id" attrs not found
            } // endif -- the XMI UUID value is defined, but the corresponding DB ID is not found

            // Here the logical column always gets the uuid string, whichever key resolved the DB
            // ID.
            idInsertData = getDBIDToInsertDataList(dbID, uuidString);

        } // endif -- uuidString is not null

        return idInsertData;
    }

    /**
     * If no UUID value that is a DB ID is present, return the XMI "id" attribute (if non-null), made absolute against the model
     * repository path, as the logical ID. Otherwise return the string form of the DB ID for the UUID value.
     * 
     * @param theAttributes The Attributes instance passed in by the SAX API for an element.
     * @return the logical ID for the element's UUID/XMI value; may be null if no such value is defined
     */
    protected String getLogicalIDFromAttributes( final Attributes theAttributes ) {
        String logicalID = null;
        final String uuidAttrValue = getAttrValue(XMI_URI, XMI_UUID_ATTRIBUTE_NAME, theAttributes);

        if (uuidAttrValue == null || (!representsADBID(uuidAttrValue))) {
            logicalID = getAttrValue(XMI_URI, XMI_ID_ATTRIBUTE_NAME, theAttributes);
            if (logicalID != null) {
                // The XMI id is stored as an absolute "path#id" key, so the same local id in two
                // models maps to different keys.
                logicalID = this.makeRelativeReferenceLogicalIDAbsolute(logicalID, request.getModelRepositoryPath());
            }
        } // endif -- no UUID value
        else {
            logicalID = getDBIDForString(uuidAttrValue).toString();
        } // endif -- UUID value present

        return logicalID;
    }

    /**
     * Add a row to the index table for the element representing a metaclass instance.
     * 
     * @param metaclassURI The URI identifying the metaclass of the element
     * @param metaClassURIID The ID of the metaclass URI
     * @param attr The Attributes instance passed into the startElement method
     * @param idInsertData The List of data identifying the element
     * @param parentIDData The List of data identifying the parent of the element
     */
    protected void processElementForIndexTable( final String metaclassURI,
                                                final long metaClassURIID,
                                                final Attributes attr,
                                                final List idInsertData,
                                                final List parentIDData ) {
        final String nameValue = attr.getValue(NAME_ATTRIBUTE);
        // The add order below must match the column order of INSERT_INDEX_TABLE and
        // ALL_COLUMNS_SQLTYPE: the element ID data, then name, table name, virtual table name,
        // model ID data, metaclass ID, parent ID data and transaction ID. 16 is only the initial
        // capacity.
        List insertData = new ArrayList(INDEX_TABLE_COLUMN_COUNT);
        insertData.addAll(idInsertData);
        insertData.add(nameValue);

        final String insertStatement = JDBCTranslator.INSERT_INDEX_TABLE;
        final String targetMetaclassSpecificTableName = insertMappingHelper.getTableNameForMetaclassURI(metaclassURI);
        insertData.add(targetMetaclassSpecificTableName);
        final String targetMetaclassSpecificVirtualTableName = insertMappingHelper.getVirtualTableNameForMetaclassURI(metaclassURI);
        insertData.add(targetMetaclassSpecificVirtualTableName);

        final List modelIDData = getModelIDData();
        insertData.addAll(modelIDData);
        insertData.add(new Long(metaClassURIID));
        // For a top-level element, the parent ID data comes from getDBIDToInsertDataList(null,
        // null).
        insertData.addAll(parentIDData);
        insertData.add(new Long(request.getTransactionID()));
        target.put(insertStatement, insertData, JDBCNames.ObjectIndexTable.ALL_COLUMNS_SQLTYPE, request);
    }

    /**
     * Create the MetaclassInstance for an element and set its feature values from the element's attributes. Attributes of
     * reference features are also added to the relationships table.
     * 
     * @param metaclassURI The URI identifying the metaclass who this instance represents.
     * @param metaclassURIID The ID of the meta class URI representing the metaclass that this metaclass instance object represents
     * @param attr The Attributes instance passed into the startElement method
     * @param idInsertData The List of data identifying the metaclass instance.
     * @param insertStatement The SQL insert statement for the metaclass instance
     * @return the new metaclass instance
     * @throws ProcessingException if a feature ID cannot be obtained
     */
    protected MetaclassInstance createMetaclassInstance( final String metaclassURI,
                                                         final long metaclassURIID,
                                                         final Attributes attr,
                                                         final List idInsertData,
                                                         final String insertStatement ) throws ProcessingException {

        // The instance is built from the element's attributes only. Child feature elements add
        // their values later.
        final MetaclassInstance instance = new MetaclassInstance(idInsertData,
                                                                 metaclassURI,
                                                                 insertStatement,
                                                                 insertMappingHelper,
                                                                 metaclassURIID,
                                                                 request);

        // set all of the attributes as feature values of the metaclass instance
        final int length = attr.getLength();
        for (int i = 0; i != length; ++i) {
            // Get the local name and value ...
            final String attrName = attr.getLocalName(i); // is the local name of the feature
            final String attrValue = attr.getValue(i); // value

            // Exclude those attributes that are not metamodel features
            if (notFeaturesNamespaces.contains(attr.getURI(i))) {
                continue;
            }

            // Exclude the metamodel specific features that are not to be stored
            if (MetamodelsDBConstants.MM_SPECIFIC_FEATURES_EXCLUDED.contains(attrName)) {
                continue;
            }

            // The feature URI is the metaclass URI, a slash and the local attribute name. For
            // example, "ns/Table" and "name" give "ns/Table/name".
            final String featureURI = new StringBuffer(String.valueOf(metaclassURI)).append("/").append(attrName).toString(); //$NON-NLS-1$

            // a feature with a default EType is a reference; its value refers to other objects
            if (insertMappingHelper.getFeatureDefaultEType(featureURI) != null) {
                Long featureURIID;
                try {
                    featureURIID = new Long(idHelper.getMetaClassFeatureID(featureURI, request.getUserName()));
                } catch (IDException e) {
                    throw new ProcessingException(e);
                }

                instance.setFeatureValue(featureURI, featureURIID);

                // add rows for the referenced objects to the relationships table
                processAttributeForRelationshipsTable(instance, idInsertData, attrValue, featureURIID, true);
            } // endif -- this attr instance represents a reference
            else {
                // primitive attr instance: store the attr value as the feature value
                instance.setFeatureValue(featureURI, attrValue);
            } // endif -- simple attribute value
        }

        return instance;
    }

    /**
     * Add the rows for a reference value to the relationships table.
     * 
     * @param theReferrer The MetaclassInstance that holds the reference
     * @param theReferrerIDList The List containing the ID information identifying the referrer
     * @param theRefValue The reference value to process
     * @param theFeatureURIID The feature ID of the reference
     * @param theIsValueNMTOKEN true if the value is a whitespace separated list of references
     */
    protected void processAttributeForRelationshipsTable( final MetaclassInstance theReferrer,
                                                          final List theReferrerIDList,
                                                          final String theRefValue,
                                                          final Long theFeatureURIID,
                                                          final boolean theIsValueNMTOKEN ) {
        // For list values, the token index is the position, so "a b c" gives rows at positions 0,
        // 1 and 2.
        if (theIsValueNMTOKEN) {
            final List values = XMIStringUtil.parseXmlListAttributeValue(theRefValue);

            final Iterator iter = values.iterator();
            int i = 0;

            while (iter.hasNext()) {
                final String token = (String)iter.next();
                processAttributeForRelationshipsTable(theReferrerIDList, token, theFeatureURIID, i);
                ++i;
            }
        } // endif -- the reference value is a NMTOKEN attr value
        else {

            if (theRefValue != null) {

                // A space in a single href is only logged. The whole value is still stored as one
                // reference.
                if (theRefValue.indexOf(StringUtil.Constants.SPACE) != -1) {
                    final Object[] params = {theRefValue};
                    DBModelPlugin.Util.log(IStatus.INFO,
                                                       DBModelPlugin.Util.getString("XMIModelProcessorHandler.A_href_attribute_value_was_found_in_the_XMI", params)); //$NON-NLS-1$
                }

                // A single reference takes its position from the referrer, which tracks how many
                // values the feature already has.
                final int refPosition = theReferrer.getReferenceTypeFeaturePosition(theFeatureURIID);
                processAttributeForRelationshipsTable(theReferrerIDList, theRefValue, theFeatureURIID, refPosition);
            } // endif -- have a model reference attribute value

        } // endif -- the reference value is not a NMTOKEN attr value
    }

    /**
     * This creates one row in the relationship table as one (of possibly many) of the same feature.
     * 
     * @param theReferrerIDList the identifying information of the referring metaclass instance
     * @param theRefValue the value of the reference
     * @param theFeatureURIID The feature ID for this referrer-referee relationship
     * @param theFeaturePosition The position of this reference in the feature's position
     */
    protected void processAttributeForRelationshipsTable( final List theReferrerIDList,
                                                          String theRefValue,
                                                          final Long theFeatureURIID,
                                                          final int theFeaturePosition ) {
        String referreeStringID = null; // string representation of the ID of the referree

        if (XMIStringUtil.isAttributeValueAHref(theRefValue)) {
            referreeStringID = XMIStringUtil.getLocalXmiIdFromHrefAttributeValue(theRefValue);
        } // endif -- the value represents an HREF attribute
        else {
            // A same-document reference "#abc" is reduced to "abc" before lookup.
            if (theRefValue != null && theRefValue.startsWith("#")) { //$NON-NLS-1$
                theRefValue = theRefValue.substring(1);
            }
            referreeStringID = theRefValue;
        } // endif -- the value does not represent an HREF attribute

        List referreeIDList = null;

        if (representsADBID(referreeStringID)) {
            final Object referreeID = getDBIDForString(referreeStringID);
            referreeIDList = getDBIDToInsertDataList(referreeID, referreeID.toString());
        } else {
            String logicalID = makeRelativeReferenceLogicalIDAbsolute(theRefValue, request.getModelRepositoryPath());
            // An unseen target gets a DB ID minted now and kept in the map under its absolute
            // logical ID, the key its element is registered under, so both share the ID.
            final Object referreeID = getDBIDForLogicalID(logicalID);
            referreeIDList = getDBIDToInsertDataList(referreeID, logicalID);
        }

        // now add the new row to the relationships table
        List insertData = new ArrayList(RELATIONSHIPS_TABLE_COLUMN_COUNT);
        insertData.addAll(theReferrerIDList);
        insertData.addAll(referreeIDList);
        insertData.add(new Integer(theFeaturePosition));
        insertData.add(theFeatureURIID);
        insertData.add(new Long(request.getTransactionID()));
        target.put(JDBCTranslator.INSERT_RELATIONSIPS_TABLE, insertData, JDBCNames.RelationshipsTable.ALL_COLUMNS_SQLTYPE, request);
    }

    protected String makeRelativeReferenceLogicalIDAbsolute( String relativeLogicalID,
                                                             String modelRepositoryPath ) {
        boolean doesIDRepresentHREF = XMIStringUtil.isAttributeValueAHref(relativeLogicalID);
        String absoluteID = relativeLogicalID;
        if (doesIDRepresentHREF) {
            if (modelRepositoryPath != null) {
                // An href such as "other.xmi#abc" is split into its path and local id. The path is
                // made absolute against the repository path and the "#abc" is re-appended.
                String relativePathURI = XMIStringUtil.getUriFromHrefAttributeValue(relativeLogicalID);
                String objectID = XMIStringUtil.getLocalXmiIdFromHrefAttributeValue(relativeLogicalID);
                // If the href has no path part, the value is returned unchanged.
                if (relativePathURI != null) {
                    String absoluteURI = converter.makeAbsolute(relativePathURI, modelRepositoryPath);
                    absoluteID = absoluteURI + "#" + objectID;
                }
            }
        } else {
            // A bare id becomes "path#id"; for example, "/proj/m.xmi" and "abc" give
            // "/proj/m.xmi#abc".
            absoluteID = modelRepositoryPath + "#" + relativeLogicalID;
        }
        return absoluteID;
    }

    /**
     * This method is used to determine the metaclass URI represented by an element. If the element has an XMI "href" or "idref"
     * attribute, or does not map to a metaclass with an insert statement, null is returned.
     * 
     * @param nsURI the namespace URI of the element
     * @param localName the local name
     * @param qName the qualified element name
     * @param attr the attributes of the element
     * @return the metaclass URI that corresponds to the element being processed; may be null
     */
    protected String getMetaClassURIForElement( String nsURI,
                                                final String localName,
                                                final String qName,
                                                final Attributes attr ) {
        String metaclassURI = null;

        // if the element is a feature value, then it will have a "href" or "idref" attribute
        String hrefValue = getAttrValue(XMI_URI, HREF_ATTRIBUTE_NAME, attr);
        String idrefValue = getAttrValue(XMI_URI, IDREF_ATTRIBUTE_NAME, attr);

        // Elements with href or idref keep a null metaclass URI, so they are never treated as
        // metaclass instances.
        if (hrefValue == null && idrefValue == null) {
            // this is not a feature reference, since it does not have an "href" or "idref" attribute.
            // first look for an xsi:type attribute; if there is none, use the parent

            String typeAttrValue = attr.getValue(XSI_URI, TYPE_ATTRIBUTE_NAME);
            if (typeAttrValue != null && typeAttrValue.length() > 0) {
                // the xsi:type value names the metaclass, possibly with a prefix
                String localAttrName = null;
                String namespaceURI = null;

                // See if the value represents a prefixed value
                String prefixName = XMIStringUtil.getPrefixFromAttributeValue(typeAttrValue);

                if (prefixName != null) {
                    // it has a prefix value, so save the local name and the namespace associated with the prefix name
                    localAttrName = XMIStringUtil.getLocalNameFromPrefixedAttributeValue(typeAttrValue);
                    // An undeclared prefix yields a null namespace.
                    namespaceURI = getNamespace(prefixName);
                } // endif -- has a namespace prefix mapping
                else {
                    // An unprefixed xsi:type value resolves against the current default namespace.
                    namespaceURI = getCurrentDefaultNamespace();
                    localAttrName = typeAttrValue;
                } // endif -- no namespace mapping

                metaclassURI = URIHelper.getMetaClassURI(namespaceURI, localAttrName);
            } // endif -- the element contains an xsi:type element
            else {
                // if the parent of this element is a metaclass instance, the metaclass is the default
                // EType of the corresponding feature of the parent metaclass
                final Object stackObject = this.objectInstanceStack.peek();

                // Without xsi:type, a child of a metaclass instance takes the default EType of the
                // matching parent feature. If that feature is not a reference, the URI is null.
                if (stackObject != null && stackObject instanceof MetaclassInstance) {
                    String featureURI;
                    MetaclassInstance metaclassInstance = (MetaclassInstance)stackObject;
                    String parentMetaclassURI = metaclassInstance.getMetaclassURI();
                    featureURI = URIHelper.getFeatureURI(parentMetaclassURI, localName);
                    metaclassURI = insertMappingHelper.getFeatureDefaultEType(featureURI);
                } // endif -- the parent is a metaclass instance
                else {
                    // no metaclass parent: use the element's namespace and name
                    if (nsURI == null) {
                        nsURI = getCurrentDefaultNamespace();
                    }
                    metaclassURI = URIHelper.getMetaClassURI(nsURI, localName);
                }
            } // no xsi:type element
        } // endif -- looks like the element is NOT a feature instance

        // Only metaclasses that have an insert statement count. Anything else is treated as a
        // feature by startElement.
        if (this.insertMappingHelper.getInsertStatementForMetaclassURI(metaclassURI) != null) {
            return metaclassURI;
        } else {
            return null;
        }
    }

    /**
     * This method returns the DB ID object for a logical ID. If the DB ID has already been created and is in the map, then that
     * value is returned. Otherwise a new one is created, added to the map and returned.
     * 
     * @param theLgclID The String representing the Logical ID for a particular metamodel object instance
     * @return the Object representing the DB ID.
     */
    protected Object getDBIDForLogicalID( final String theLgclID ) {

        // HashMap accepts a null key, so a null logical ID still maps to one shared DB ID.
        Object dbID = lgclIDsToDBID.get(theLgclID);

        if (dbID == null) {
            // not found in the map, so mint one up and add it to the map
            dbID = idGenerator.create();
            lgclIDsToDBID.put(theLgclID, dbID);
        } // endif -- no DB ID exists yet for the logical ID

        return dbID;
    }

    /**
     * This method loads the DB with a row for each metamodel whose URI was encountered in a call to the startPrefixMapping method
     * (the XMI namespace excluded).
     * 
     * @param theModelIDData The model identifying information
     * @throws ProcessingException if the metamodel IDs cannot be obtained
     */
    protected void loadMetamodelsToModelsIntersectTable( final List theModelIDData ) throws ProcessingException {

        List ids;

        try {
            ids = this.idHelper.getMetaModelIDs(this.metamodelIDs, request.getUserName());
        } catch (IDException e) {
            throw new ProcessingException(e);
        }

        Iterator iter = ids.iterator();

        while (iter.hasNext()) {
            final Long metamodelID = (Long)iter.next();

            // add the metamodel identifier data to the model ID data
            List insertData = new ArrayList(theModelIDData);
            insertData.add(metamodelID);
            insertData.add(new Long(request.getTransactionID()));
            target.put(JDBCTranslator.INSERT_MDL_METAMODEL_INTERSECT_TABLE,
                                       insertData,
                                       JDBCNames.ModelMetamodelIntersectTable.ALL_COLUMNS_SQLTYPE,
                                       request);

        }
    }

    /**
     * The model row is sent at startDocument, before any element rows that refer to the model.
     */
    protected void loadModelsTable( final List theModelIDData ) {
        List insertData = new ArrayList(theModelIDData);
        insertData.add(request.getModelName());
        insertData.add(new Long(request.getTransactionID()));
        insertData.add(request.getModelVersion());
        target.put(JDBCTranslator.INSERT_MDL_TABLE, insertData, JDBCNames.ModelsTable.ALL_COLUMNS_SQLTYPE, request);

        // flush the statements added so far
        target.flush();
    }

    /**
     * Extract and return a List of data items representing a key that can be used to identify the model to be indexed in the
     * database. The first column is used to represent the Logical ID, and the remaining columns relate to the UUID of the model.
     * 
     * @return the List of data describing the model ID
     */
    protected List getModelIDData() {
        // create the list of model identity data if have not yet done so
        if (this.modelIDData == null) {
            // collect all of the information identifying the model being indexed
            final Object idObject = request.getModelID();
            this.modelIDData = new ArrayList();

            if (idObject != null) {
                // initially set all of the data to null
                for (int i = 0; i != MODEL_ID_DATA_LENGTH; ++i) {
                    this.modelIDData.add(null);
                }

                // a UUID sets the UUID columns; any other ID sets only the logical ID column
                if (idObject instanceof UUID) {
                    UUID uuid = (UUID)idObject;

                    Long uuid1 = new Long(UUID.getPart1(uuid));
                    Long uuid2 = new Long(UUID.getPart2(uuid));
                    String uuidString = uuid.toString();

                    this.modelIDData.set(1, uuid1);
                    this.modelIDData.set(2, uuid2);
                    this.modelIDData.set(3, uuidString);
                } // endif -- model info is a UUID
                else {
                    // the model ID is not a UUID - so make the identifier a logical string value

                    final String logicalID = idObject.toString();
                    this.modelIDData.set(0, logicalID);
                } // endif -- model info is the logical string value
            } // endif -- model id values non-null
        } // endif -- list of model ID data is null, so create it

        // The list is built once and cached. Callers get a read-only view and must copy it before
        // adding columns.
        return Collections.unmodifiableList(this.modelIDData);
    }

    protected String getAttrValue( String nsURI,
                                   String attrName,
                                   final Attributes attr ) {
        String value = attr.getValue(nsURI, attrName);
        // This falls back to the unqualified name for attributes written without a namespace or
        // reported without namespace processing.
        if (value == null) value = attr.getValue(attrName);
        return value;
    }

    /**
     * Get the URI of the current default namespace from the known namespaces.
     */
    protected String getCurrentDefaultNamespace() {
        String ns = null;
        // SAX reports the default namespace under the empty prefix.
        Object objectStack = this.prefixToURIMapping.get(""); //$NON-NLS-1$
        if (objectStack != null) {
            NonSynchronizedStack stack = (NonSynchronizedStack)objectStack;
            ns = (String)stack.peek();
        }
        return ns;
    }
}
