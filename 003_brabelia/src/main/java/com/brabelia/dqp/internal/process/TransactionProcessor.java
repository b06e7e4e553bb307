/*
 * Handles transaction request messages for the query processor, dispatching each
 * TransactionMessage by request type to one of three paths: a check of whether a command needs a
 * transaction, local user-transaction calls, or XA calls on the transaction service's XA server.
 * Local transactions are tied to the client thread identifier through a lazily created map from
 * thread id to transaction id; begin adds an entry, commit and rollback remove it, and the other
 * local calls only read it. Local failures are stored on the message, which is then returned,
 * while XA remote failures are thrown as XAException. When the tracking service records
 * transactions, most operations are logged: local begin after the transaction starts, the others
 * before they run.
 */
package com.brabelia.dqp.internal.process;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.BrabeLiaRuntimeException;
import com.brabelia.api.exception.query.QueryParserException;
import com.brabelia.api.exception.query.QueryResolverException;
import com.brabelia.common.comm.api.Message;
import com.brabelia.common.log.LogManager;
import com.brabelia.common.xa.MMUserTransactionServer;
import com.brabelia.common.xa.XATransactionException;
import com.brabelia.dqp.DQPPlugin;
import com.brabelia.dqp.message.TransactionMessage;
import com.brabelia.dqp.service.MetadataService;
import com.brabelia.dqp.service.TrackingService;
import com.brabelia.dqp.service.TransactionService;
import com.brabelia.query.metadata.QueryMetadataInterface;
import com.brabelia.query.parser.QueryParser;
import com.brabelia.query.resolver.QueryResolver;
import com.brabelia.query.sql.lang.BatchedUpdateCommand;
import com.brabelia.query.sql.lang.Command;
import com.brabelia.query.sql.lang.SQLQuery;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.xa.XAException;

public class TransactionProcessor {

	/**
	 * Maps client thread identifier to transaction id string for local transactions. It is null
	 * until the first begin, so the helpers below treat null as an empty map.
	 */
	private Map threadToXid;
	private TransactionService service;
	private MetadataService metadataService;
	private TrackingService trackingService;
	//license property to make sure txns are allowed
	private boolean transactionsAllowed;

	/**
	 * transactionsAllowed is fixed here; when it is false, every message is rejected before
	 * dispatch.
	 */
	public TransactionProcessor(TransactionService transactionService, MetadataService metadataService, TrackingService trackingService, boolean transactionsAllowed) {
		this.service = transactionService;
		this.metadataService = metadataService;
		this.trackingService = trackingService;
		this.transactionsAllowed = transactionsAllowed;
	}

    /**
     * Works on the message in place and returns the same instance. Results (txn-required flag,
     * xid, status, prepare result, recovered xids) and local errors are set on it rather than
     * thrown. It throws for the license check, for a failed need check and for failures in the XA
     * branch.
     */
    Message proccessTransactionMessage(TransactionMessage msg) throws BrabeLiaComponentException, XATransactionException, XAException {
    	// Checked before the switch, so no request type runs without it, not even the need check.
    	if (!transactionsAllowed) {
    		  String message = DQPPlugin.Util.getString("TransactionProcessor.Transactions_not_allowed_due_to_license_restriction"); //$NON-NLS-1$
    		  LogManager.logError("DQP", message); //$NON-NLS-1$
    		  throw new BrabeLiaComponentException(message);
    	}
		switch (msg.getRequestType()) {
        case TransactionMessage.CHECK_NEED_TXN: 
            msg.setTxnRequired(checkNeedTxn(msg));
            break;
        case TransactionMessage.LOCAL_BEGIN: {
            String threadId = msg.getThreadIdentifier();
            String txnID = getTransactionID(threadId);
            if (txnID != null) {
                //we should not have a txn already in the hashtable if getting ready to start a new one!!
                msg.setException(new NotSupportedException(DQPPlugin.Util.getString("TransactionProcessor.Client_thread_already_involved_in_transaction"))); //$NON-NLS-1$
            } else {
                try {
                    MMUserTransactionServer uts = service.getTransactionManager().getUserTransactionService();
                    // begin takes the client's timeout and returns the new transaction id. The id
                    // is bound to the thread before it is put on the message, so later local calls
                    // from that thread can find it.
                    txnID = uts.begin(msg.getTxnTimeout());
                    addUserTransactionBinding(threadId, txnID);
                    msg.setMMXid(txnID);
        			if(trackingService.willRecordTxn()){	
        				trackingService.log(txnID, (short) 1, (short) 1, msg.getConnectionID(), msg.getUserName(), msg.getVdbName(), msg.getVdbVersion());
               		}
                } catch(Throwable e) {
                    // Undoes any binding made before the failure, for example when the tracking
                    // log throws after the map put, so the thread can begin again. The exception
                    // goes back on the message.
                    removeThreadMapping(threadId);
                    msg.setException(e);
                } 
            }
        } break;
        case TransactionMessage.LOCAL_COMMIT: {
            String threadId = msg.getThreadIdentifier();
            try {
                MMUserTransactionServer uts = service.getTransactionManager().getUserTransactionService();
                String xid = getTransactionID(threadId);
                // The tracking record is written before the commit is tried, so it exists even if
                // the commit then fails.
                if(xid != null && trackingService.willRecordTxn()){	
					trackingService.log(xid, (short) 2, (short) 2, msg.getConnectionID(), msg.getUserName(), msg.getVdbName(), msg.getVdbVersion());
           		}				
                if (xid != null) {
                    uts.commit(xid);
                } else {
                    msg.setException(new BrabeLiaRuntimeException(DQPPlugin.Util.getString("TransactionProcessor.Unable_to_find_thread_to_Xid_mapping"))); //$NON-NLS-1$
                }
             } catch(Throwable e) {
                msg.setException(e);
             } finally {
                // The binding is dropped whether the commit succeeded, failed or found no xid,
                // which leaves the thread free to begin a new transaction.
                removeThreadMapping(threadId);
            }
        } break;
        case TransactionMessage.LOCAL_ROLLBACK: {
             String threadId = msg.getThreadIdentifier();
            try {
                MMUserTransactionServer uts = service.getTransactionManager().getUserTransactionService();
                String xid = getTransactionID(threadId);
                if(xid != null && trackingService.willRecordTxn()){	
					trackingService.log(xid, (short) 2, (short) 3, msg.getConnectionID(), msg.getUserName(), msg.getVdbName(), msg.getVdbVersion());
           		}				
                if (xid != null) {
                    uts.rollback(xid);
                } else {
                    msg.setException(new BrabeLiaRuntimeException(DQPPlugin.Util.getString("TransactionProcessor.Unable_to_find_thread_to_Xid_mapping"))); //$NON-NLS-1$
                }
            } catch(Throwable e) {
                msg.setException(e);
            } finally {
                // As with commit, the binding is removed on every outcome.
                removeThreadMapping(threadId);
            }
        } break;
        case TransactionMessage.LOCAL_SET_ROLLBACK_ONLY: {
            String threadId = msg.getThreadIdentifier();
            try {
                MMUserTransactionServer uts = service.getTransactionManager().getUserTransactionService();
                String xid = getTransactionID(threadId);
                if(xid != null && trackingService.willRecordTxn()){	
					trackingService.log(xid, (short) 2, (short) 4, msg.getConnectionID(), msg.getUserName(), msg.getVdbName(), msg.getVdbVersion());
           		}				
                // Unlike commit and rollback, this branch keeps the binding, so the thread's later
                // commit or rollback still finds the transaction.
                if(xid != null) {
                    uts.setRollbackOnly(xid);
                } else {
                    msg.setException(new BrabeLiaRuntimeException(DQPPlugin.Util.getString("TransactionProcessor.Unable_to_find_thread_to_Xid_mapping"))); //$NON-NLS-1$
                }
            } catch(Throwable e) {
                msg.setException(e);
            }
        } break;
        case TransactionMessage.LOCAL_GET_STATUS: {
            try {
                MMUserTransactionServer uts = service.getTransactionManager().getUserTransactionService();
                String xid = getTransactionID(msg.getThreadIdentifier());
                // STATUS_UNKNOWN is sent back when no transaction is bound to the thread,
                // alongside the error.
                int status = Status.STATUS_UNKNOWN;
                if(xid != null) {
                    status = uts.getStatus(xid);
                } else {
                    msg.setException(new BrabeLiaRuntimeException(DQPPlugin.Util.getString("TransactionProcessor.Unable_to_find_thread_to_Xid_mapping"))); //$NON-NLS-1$
                }
                msg.setTxnStatus(status);
            } catch(Throwable e) {
                msg.setException(e);
            } 
        } break;
        case TransactionMessage.XA_START: {
            if(trackingService.willRecordTxn()){	
				trackingService.log(msg.getXid().toString(), (short) 1, (short) 5, msg.getConnectionID(), msg.getUserName(), msg.getVdbName(), msg.getVdbVersion());
       		} 				

            try {
                // XA calls use the Xid carried on the message, not the thread map. The message
                // parameter is passed through unchanged.
                service.getXAServer().start(msg.getXid(), msg.getParameter());
            } catch (RemoteException re) {
                // A RemoteException from the XA server becomes XAER_RMFAIL, so the caller sees a
                // standard XA error code. This case and the other XA cases throw rather than
                // setting the error on the message.
                throw new XAException(XAException.XAER_RMFAIL);
            }
        
        } break;
        case TransactionMessage.XA_COMMIT: {
            if(trackingService.willRecordTxn()){	
				trackingService.log(msg.getXid().toString(), (short) 2, (short) 8, msg.getConnectionID(), msg.getUserName(), msg.getVdbName(), msg.getVdbVersion());
       		} 				 				

            try {
                // The integer parameter is read as a boolean here: 1 gives true, and any other
                // value gives false.
                service.getXAServer().commit(msg.getXid(), (1 == msg.getParameter()));
            } catch (RemoteException re) {
                throw new XAException(XAException.XAER_RMFAIL);
            }
        } break;
        case TransactionMessage.XA_ROLLBACK: {
            if(trackingService.willRecordTxn()){	
				trackingService.log(msg.getXid().toString(), (short) 2, (short) 11, msg.getConnectionID(), msg.getUserName(), msg.getVdbName(), msg.getVdbVersion());
            } 				 				

            try {
                service.getXAServer().rollback(msg.getXid());
            } catch (RemoteException re) {
                throw new XAException(XAException.XAER_RMFAIL);
            }
        } break;
        case TransactionMessage.XA_FORGET: {
            if(trackingService.willRecordTxn()){	
				trackingService.log(msg.getXid().toString(), (short) 2, (short) 9, msg.getConnectionID(), msg.getUserName(), msg.getVdbName(), msg.getVdbVersion());
            } 				 				

            try {
                service.getXAServer().forget(msg.getXid());
            } catch (RemoteException re) {
                throw new XAException(XAException.XAER_RMFAIL);
            }
        } break;
        case TransactionMessage.XA_END: {
            if(trackingService.willRecordTxn()){  
				trackingService.log(msg.getXid().toString(), (short) 4, (short) 6, msg.getConnectionID(), msg.getUserName(), msg.getVdbName(), msg.getVdbVersion());
       		} 				 				

            try {
                service.getXAServer().end(msg.getXid(), msg.getParameter());
            } catch (RemoteException re) {
                throw new XAException(XAException.XAER_RMFAIL);
            }
        } break;
        case TransactionMessage.XA_PREPARE: {            
            if(trackingService.willRecordTxn()){	
				trackingService.log(msg.getXid().toString(), (short) 4, (short) 7, msg.getConnectionID(), msg.getUserName(), msg.getVdbName(), msg.getVdbVersion());
            } 				 				

            try {
                // The prepare result replaces the parameter on the message, and the caller reads
                // it back from there.
                msg.setParameter(service.getXAServer().prepare(msg.getXid()));
            } catch (RemoteException re) {
                throw new XAException(XAException.XAER_RMFAIL);
            }
        } break;
        case TransactionMessage.XA_RECOVER: {
            if(trackingService.willRecordTxn()){	
				// Recover names no single Xid, so the tracking record is logged with a null id.
				trackingService.log(null, (short) 1, (short) 10, msg.getConnectionID(), msg.getUserName(), msg.getVdbName(), msg.getVdbVersion());
            } 				 				
		
            try {
                // The parameter is passed to recover, and the xids it returns are placed on the
                // message.
                msg.setRecoveredXids(service.getXAServer().recover(msg.getParameter()));
            } catch (RemoteException re) {
                throw new XAException(XAException.XAER_RMFAIL);
            }     
        } break;
        case TransactionMessage.XA_SET_TIMEOUT: {
            try {
                service.getXAServer().setTransactionTimeout(msg.getTxnTimeout());
            } catch (RemoteException re) {
                throw new XAException(XAException.XAER_RMFAIL);
            }
        }
        } // switch
		// An unknown request type matches no case, so the message comes back unchanged.
		return msg;
    }

    /**
     * Does nothing when the map was never created or the thread has no binding.
     */
    private void removeThreadMapping(String threadId) {
        if(threadToXid != null){
            threadToXid.remove(threadId);    
        }
    }

    /**
     * Returns null both when no map exists yet and when the thread has no binding; callers treat
     * either as having no transaction.
     */
    private String getTransactionID(String threadIdentifier) {
        if(threadToXid == null){
            return null;
        }
        return (String) threadToXid.get(threadIdentifier);
    }

    /**
     * Creates the map on first use. A second put for the same thread would overwrite the first,
     * but local begin refuses when a binding already exists.
     */
    private void addUserTransactionBinding(String threadId, String xId) {
        if (threadToXid == null) {
            threadToXid = new HashMap(11);
        }
        threadToXid.put(threadId, xId);
    }

	/**
	 * Decides whether a command updates more than one model. Raw SQL, single or batched, is parsed
	 * first and then resolved against the VDB's metadata. If updatingModelCount reports 2, the
	 * answer is true; 1 or 0 gives false. Parse and resolve errors answer false rather than
	 * failing the request, while runtime errors are logged and rethrown as a component exception.
	 */
	private boolean checkNeedTxn(TransactionMessage msg) throws BrabeLiaComponentException {
		try {
	        // Metadata is found by the message's VDB name and version. A RuntimeException from
	        // this lookup is wrapped like the other runtime faults below.
	        QueryMetadataInterface metadata = metadataService.lookupMetadata(msg.getVdbName(), msg.getVdbVersion());
			Command command = msg.getCommand();
        	QueryParser parser = new QueryParser();
            // A TYPE_SQL command carries raw SQL text that must be parsed before it can be resolved.
            if (command.getType() == Command.TYPE_SQL) {
                command = parser.parseCommand(((SQLQuery)command).getQuery());
            } else if (command.getType() == Command.TYPE_BATCHED_UPDATE) {
                List updates = ((BatchedUpdateCommand)command).getUpdateCommands();
                List parsedCommands = new ArrayList(updates.size());
                SQLQuery updateCommand = null;
                for(int i = 0; i < updates.size(); i++) {
                    // Every entry in the batch must be an SQLQuery; anything else throws
                    // ClassCastException, which the RuntimeException handler below turns into a
                    // component exception.
                    updateCommand = (SQLQuery) updates.get(i);
                    parsedCommands.add(parser.parseCommand(updateCommand.getQuery()));
                }
                // The parsed commands are wrapped in a new batch, so the resolver and the model
                // count see parsed statements rather than raw text.
                command = new BatchedUpdateCommand(parsedCommands);
            }
	
            // Resolution runs before updatingModelCount, which works on the resolved command.
            QueryResolver.resolveCommand(command, metadata);
            // A transaction is needed when more than one model is updated
            if (command.updatingModelCount(metadata) > 1) {
                return true;
            }
            return false;
        } catch(RuntimeException e){
			String errMsg = DQPPlugin.Util.getString("TransactionProcessor.checkNeedTxn.rtException", msg.getRequestID()); //$NON-NLS-1$
			LogManager.logError("DQP", e, errMsg); //$NON-NLS-1$
			throw new BrabeLiaComponentException(e, e.getMessage());
        } catch(QueryResolverException e) {
			 // A command that cannot be resolved or parsed is reported as not needing a
			 // transaction.
			 return false;
        } catch(QueryParserException e) {
			 return false;
		}
	}

}
