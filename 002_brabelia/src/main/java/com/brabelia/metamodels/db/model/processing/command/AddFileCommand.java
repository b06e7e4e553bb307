/*
 * Indexes one model from a shredder request into up to two stores. The DTC path parses the model
 * as XMI with SAX and feeds statements to a StatementTarget through
 * MMUUIDXMIModelProcessorHandler. The MMR path hands the stream to an EcoreModelShredder. Each
 * path is gated by flags in both the config source and the request key, and both run even when the
 * first fails. Progress is reported through transaction states on the request: 2 on entry, 5 when
 * a path fails (replacing a 6 set for a retryable shredding failure), and 4 with a completion time
 * on success.
 */
package com.brabelia.metamodels.db.model.processing.command;

import com.brabelia.core.id.IDGenerator;
import com.brabelia.metabase.repository.api.BufferedInputStreamWrapper;
import com.brabelia.metabase.repository.internal.util.XsdToXmiUtil;
import com.brabelia.metamodels.db.model.DBModelPlugin;
import com.brabelia.metamodels.db.model.component.MetabaseRepositoryShredderConfigSource;
import com.brabelia.metamodels.db.model.component.request.MetabaseRepositoryShredderComponentRequest;
import com.brabelia.metamodels.db.model.exception.ProcessingException;
import com.brabelia.metamodels.db.model.processing.MMUUIDXMIModelProcessorHandler;
import com.brabelia.metamodels.db.model.processing.helper.IDHelper;
import com.brabelia.metamodels.db.model.processing.helper.ObjectToDBMappingHelper;
import com.brabelia.metamodels.db.model.service.IndexingService;
import com.brabelia.metamodels.db.model.statement.StatementTarget;
import com.brabelia.repository.EcoreModelShredder;
import com.brabelia.repository.exception.ShreddingException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.URI;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AddFileCommand implements Command {
    private static final String ECORE_EXTENSION = ".ECORE"; //$NON-NLS-1$
    private static final String VDB_EXTENSION = ".VDB"; //$NON-NLS-1$
    private static final String XSD_EXTENSION = ".XSD"; //$NON-NLS-1$
    
    private IDHelper helper;
    private StatementTarget target;
    /**
     * A fresh generator per command, passed to the SAX handler for the DTC parse.
     */
    private IDGenerator generator = new IDGenerator();
    private ObjectToDBMappingHelper insertMappingHelper;
    private MetabaseRepositoryShredderComponentRequest message;
    private MetabaseRepositoryShredderConfigSource config;    
    /**
     * Not set by the constructor; addModelToMMR uses it, so setMMRShredder must be called before
     * execute whenever the MMR path can run.
     */
    private EcoreModelShredder ecoreModelShredder;


    /**
     * All five collaborators are required; a null one raises IllegalArgumentException before any
     * field is assigned.
     */
    public AddFileCommand(MetabaseRepositoryShredderComponentRequest message, IDHelper helper, StatementTarget target,
                          ObjectToDBMappingHelper insertMappingHelper, MetabaseRepositoryShredderConfigSource config) {
        if (message == null) {
            throw new IllegalArgumentException(DBModelPlugin.Util.getString("AddFileCommand.The_ResponseCommand_used_to_create_an_AddFileCommand_cannot_be_null._1")); //$NON-NLS-1$
        }
        if (helper == null) {
            throw new IllegalArgumentException(DBModelPlugin.Util.getString("AddFileCommand.The_IDHelper_instance_used_to_create_an_AddFileCommand_cannot_be_null._2")); //$NON-NLS-1$
        }
        if (target == null) {
            throw new IllegalArgumentException(DBModelPlugin.Util.getString("AddFileCommand.The_StatementTarget_instance_used_to_create_an_AddFileCommand_cannot_be_null._3")); //$NON-NLS-1$
        }
        if (insertMappingHelper == null) {
            throw new IllegalArgumentException(DBModelPlugin.Util.getString("AddFileCommand.The_ObjectToDBMappingHelper_instance_used_to_create_an_AddFileCommand_cannot_be_null._4")); //$NON-NLS-1$
        }
        if (config == null) {
            throw new IllegalArgumentException(DBModelPlugin.Util.getString("AddFileCommand.The_configuration_source_instance_used_to_instantiate_a_AddFileCommand_was_null.__Cannot_instantiate._1")); //$NON-NLS-1$            
        }
        
        this.config = config;
        this.helper = helper;
        this.message = message;
        this.target = target;
        this.insertMappingHelper = insertMappingHelper;
    }
    
    /** 
     * @see com.brabelia.metamodels.db.model.processing.command.Command#execute()
     */
    public void execute() throws ProcessingException {
        message.setTransactionState(2);
        ProcessingException exception = null;
        try {
            // ECORE models are skipped for DTC, matched case-insensitively on the model name, so
            // Foo.ecore can only go to MMR.
            if(config.enableDTC() &&
               message.getShredderRequestKey().useDTC() &&
               !message.getModelName().toUpperCase().endsWith(ECORE_EXTENSION)) {          
                try {
                    addModelToDTC();
                } catch (ProcessingException e) {
                    exception = e;
                }
            }

            if(config.enableMMR() &&
               isMMRShredable()) {             
                try {
                    addModelToMMR();
                } catch (ProcessingException e) {
                    // When both paths fail, the MMR exception is thrown with the DTC one attached
                    // as suppressed; when only one fails, that exception is thrown alone.
                    if (exception != null) {
                        e.addSuppressed(exception);
                    }
                    exception = e;
                }
                
            }
            
            if(exception != null) {
                // Only ProcessingException is collected; any other runtime exception leaves
                // execute without setting state 5.
                message.setTransactionState(5);
                throw exception;
            }
        } finally {
        	// The request's stream is closed whether or not indexing succeeded.
        	try {
        		BufferedInputStreamWrapper stream = message.getModelStream();
        		if ( stream != null ) {
    	    		stream.close();
        		}
            } catch (IOException e) {
            	DBModelPlugin.Util.log(IStatus.WARNING, DBModelPlugin.Util.getString("AddFileCommand.Unable_to_close_the_input_stream_for_the_input_model_that_was_being_indexed_by_the_Indexing_Service_7")); //$NON-NLS-1$
            }
		}

		// Completion time and state 4 are reached only when no exception left the try block.
		message.setTimeCompleted(System.currentTimeMillis());
        message.setTransactionState(4);
        
    }

    private boolean isMMRShredable() {
        // MMR needs all three: the request key asks for it, the repository path is not in the
        // ignored set (exact match), and the path does not end in .vdb in any case.
        if (!message.getShredderRequestKey().useMMR()) {
            return false; //only try mmr if we should
        }
        
        if (IndexingService.MMR_IGNORED_MODELS.contains(message.getModelRepositoryPath())) {
            return false; //ignored models are not registered
        }
        
        if (message.getModelRepositoryPath().toUpperCase().endsWith(VDB_EXTENSION)) {
            return false; //vdbs are not shredded into mmr
        }

        return true;
    }
    
    private void addModelToMMR() throws ProcessingException {
		try {
            DBModelPlugin.Util.log(IStatus.INFO, DBModelPlugin.Util.getString("AddFileCommand.adding_model_to_mmr",message.getModelName())); //$NON-NLS-1$

			// Any exception, including a failure reading the stream, is wrapped in a
			// ProcessingException naming the model; a ShreddingException that reports shouldRetry
			// first marks state 6.
			ecoreModelShredder.shredModel(message.getModelRepositoryPath(), message.getModelStream().getInputStream(), message.getModelVersion());
		} catch (Exception e) {
			if (e instanceof ShreddingException) {
				ShreddingException se =(ShreddingException)e;
				if(se.shouldRetry()) {
					message.setTransactionState(6);
				}
			}
			
			throw new ProcessingException(e, DBModelPlugin.Util.getString("AddFileCommand.failed_adding_model_to_mmr", new Object[]{message.getModelName()})); //$NON-NLS-1$
		} finally {
			try {
        		BufferedInputStreamWrapper stream = message.getModelStream();
                if ( stream != null ) {
    	            stream.close();
                }
            } catch (IOException e) {
            	//do nothing for this error
            }
		}
	}
	
    private void addModelToDTC() throws ProcessingException {
        DBModelPlugin.Util.log(IStatus.INFO, DBModelPlugin.Util.getString("AddFileCommand.adding_model_to_dtc",message.getModelName())); //$NON-NLS-1$
        InputStream modelStream = null;

		try {
            modelStream = message.getModelStream().getInputStream();
            // XSD models are converted to an XMI stream before parsing unless the user is setupmm,
            // compared without case; a null user name counts as any other user.
            if ( message.getModelName().toUpperCase().endsWith(XSD_EXTENSION) 
                 && ( message.getUserName() == null ||
                    !message.getUserName().equalsIgnoreCase("setupmm") )) { //$NON-NLS-1$
                // if the model is an xsd and the user is not setupmm,
                // transform it to xmi here
                
                String resourcePath = message.getModelRepositoryPath();
                modelStream = XsdToXmiUtil.transformXsdToXmiStream(modelStream,
                                                                   URI.createURI(resourcePath),
                                                                   URI.createURI(resourcePath),
                                                                   resourcePath);
            }
        } catch (IOException e) {
        	// On a read or transform failure the stream is closed quietly and the IOException is
        	// wrapped without a message.
        	try {
            if (modelStream != null) {
            	modelStream.close();
            }	
			} catch (IOException e1) {
				//do nothing for this error
			}
            throw new ProcessingException(e);
        }
        
        SAXParser parser = null;
        try {
        	// If creating the factory, setting a feature or building the parser throws, the stream
        	// is closed quietly and a ProcessingException about parser setup is raised.
        	SAXParserFactory saxFactory = SAXParserFactory.newInstance();
            saxFactory.setNamespaceAware(true);
            // do not resolve external entities
            saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
            saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
            parser = saxFactory.newSAXParser();
        } catch (Exception e) {
        	try {
            if (modelStream != null) {
               modelStream.close();
            }	
			} catch (IOException e1) {
				//do nothing for this error
			}
            throw new ProcessingException(e, DBModelPlugin.Util.getString("ModelProcessor.Unable_to_initialize_SAXParser_instance")); //$NON-NLS-1$
        }
  
        // handlers for input
        MMUUIDXMIModelProcessorHandler handler = new MMUUIDXMIModelProcessorHandler(generator, helper, insertMappingHelper, message, target);
  
        if (parser != null) {
            try {
                InputSource source = new InputSource(modelStream);
                parser.parse(source, handler);
  
            } catch (SAXException e) {
            	// The cause wrapped inside a SAXException, if any, is printed to standard error
            	// before the parse error is rethrown with the model name.
            	Exception wrappedException = e.getException();
            	if(wrappedException != null){
            		wrappedException.printStackTrace();
            	}
                throw new ProcessingException(e, DBModelPlugin.Util.getString("ModelProcessor.model_parsing_error",new Object[]{message.getModelName()})); //$NON-NLS-1$
            } catch (IOException e) {
                throw new ProcessingException(e, DBModelPlugin.Util.getString("ModelProcessor.model_reading_error",new Object[]{message.getModelName()})); //$NON-NLS-1$
            } finally {
            	// The target is flushed whether the parse succeeded or failed, so statements
            	// already handed to it are flushed before any exception propagates.
            	target.flush();
            	try {
            		BufferedInputStreamWrapper stream = message.getModelStream();
	        		if ( stream != null ) {
	    	    		stream.close();
	        		}
	            } catch (IOException e) {
	            	DBModelPlugin.Util.log(IStatus.WARNING, DBModelPlugin.Util.getString("AddFileCommand.Unable_to_close_the_input_stream_for_the_input_model_that_was_being_indexed_by_the_Indexing_Service_7")); //$NON-NLS-1$
	            }
			}
        } else {
        	try {
            if (modelStream != null) {
              modelStream.close();
            }	
			} catch (IOException e) {
				//do nothing for this error
			}
            throw new ProcessingException(DBModelPlugin.Util.getString("ModelProcessor.Parser_was_null")); //$NON-NLS-1$
        }
    }   
    
    public void setMMRShredder(EcoreModelShredder ecoreModelShredder) {
        this.ecoreModelShredder = ecoreModelShredder;
    }
}
