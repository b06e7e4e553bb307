/*
 * Receives remote calls for the session service and runs each one on the local SessionServiceImpl
 * object. The RMI runtime calls dispatch with the target object, the open call and either an
 * operation index or a method hash. dispatch turns a hash into an index or checks the interface
 * hash, then reads the arguments in declared order and releases the input stream. It then calls
 * the matching server method and writes the result, if any, to the result stream. The static
 * operations table, the hash table in dispatch and the switch cases all share one index order, so
 * all three must change together.
 */
package com.brabelia.platform.security.session.service;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

/**
 * Stateless dispatcher: it holds only static tables, so one instance can serve concurrent calls as
 * long as the server methods themselves tolerate concurrency.
 */
public final class SessionServiceImpl_Skel implements Skeleton {
    /**
     * Compared with the hash a caller sends when it names the method by index (opnum 0 or more); a
     * caller built against a different interface shape gets a SkeletonMismatchException instead of
     * running the wrong method.
     */
    private static final long interfaceHash = 736542731939711843L;
    /**
     * Index order here is the contract: entry N describes the method run by case N in dispatch and
     * the hash mapped to N. The overloaded getQueueStatistics appears twice (20 and 21) and is
     * told apart only by this index.
     */
    private static final Operation[] operations = {
	new Operation("void checkState()"),
	new Operation("void closeSession(com.brabelia.platform.security.api.BrabeLiaSessionID)"),
	new Operation("com.brabelia.platform.security.api.BrabeLiaSessionInfo createSession(java.lang.String, com.brabelia.platform.security.api.Credentials, java.io.Serializable, java.lang.String, java.lang.String, java.lang.String[])"),
	new Operation("void die()"),
	new Operation("void dieNow()"),
	new Operation("int getActiveConnectionsCountForProduct(java.lang.String)"),
	new Operation("java.util.Collection getActiveSessions()"),
	new Operation("int getActiveSessionsCount()"),
	new Operation("int getAllConnectionsCountForProduct(java.lang.String)"),
	new Operation("java.util.Collection getAllSessions()"),
	new Operation("int getAllSessionsCount()"),
	new Operation("int getCurrentState()"),
	new Operation("java.lang.String getHost()"),
	new Operation("java.lang.String getHostname()"),
	new Operation("com.brabelia.platform.service.api.ServiceID getID()"),
	new Operation("java.net.InetAddress getInetAddress()"),
	new Operation("java.lang.String getLastSessionTime()"),
	new Operation("int getPort()"),
	new Operation("com.brabelia.platform.security.api.BrabeLiaPrincipal getPrincipal(com.brabelia.platform.security.api.BrabeLiaSessionID)"),
	new Operation("java.util.Properties getProperties()"),
	new Operation("java.util.Collection getQueueStatistics()"),
	new Operation("com.brabelia.common.queue.WorkerPoolStats getQueueStatistics(java.lang.String)"),
	new Operation("java.lang.String getServiceType()"),
	new Operation("java.util.Collection getSessionsLoggedInToVDB(java.lang.String, java.lang.String)"),
	new Operation("java.util.Date getStartTime()"),
	new Operation("java.util.Date getStateChangeTime()"),
	new Operation("com.brabelia.platform.vm.controller.VMControllerID getVMID()"),
	new Operation("void init(com.brabelia.platform.service.api.ServiceID, com.brabelia.common.config.api.DeployedComponentID, java.util.Properties, com.brabelia.platform.service.api.ServiceBusInterface, com.brabelia.common.comm.ServerListenerRegistry)"),
	new Operation("boolean isAlive()"),
	new Operation("boolean isSessionValid(com.brabelia.platform.security.api.BrabeLiaSessionID)"),
	new Operation("void pingServer(com.brabelia.platform.security.api.BrabeLiaSessionID)"),
	new Operation("void reinitializeSessionCleanup(java.util.Properties)"),
	new Operation("boolean removeSessions(java.util.Collection, com.brabelia.platform.security.api.BrabeLiaSessionID)"),
	new Operation("boolean terminateSession(com.brabelia.platform.security.api.BrabeLiaSessionID, com.brabelia.platform.security.api.BrabeLiaSessionID)"),
	new Operation("boolean terminateSessions(java.util.Collection, com.brabelia.platform.security.api.BrabeLiaSessionID)"),
	new Operation("void updateSession(com.brabelia.platform.security.api.BrabeLiaSessionID, int)"),
	new Operation("com.brabelia.platform.security.api.SessionToken validateSession(com.brabelia.platform.security.api.BrabeLiaSessionID)")
    };
	
    /**
     * Hands out a shallow copy, so a caller can reorder or replace entries in the returned array
     * without disturbing the shared table; the Operation objects inside are still the shared ones.
     */
    public Operation[] getOperations() {
	return operations.clone();
    }
    
    /**
     * Each case follows the same order: read all arguments, release the input stream, invoke the
     * server, then open the result stream and write the return value. An exception from the server
     * method propagates out of dispatch before any result stream is opened.
     */
    public void dispatch(Remote obj, RemoteCall theCall, int opnum, long hash)
	throws Exception
    {
	// A negative opnum means the caller named the method by a 64-bit method hash rather than an
	// index, so the hash must be mapped to an index before the switch. For example, opnum -1 with
	// hash -6629401456044524707L becomes opnum 0 and runs checkState.
	if (opnum < 0) {
	    if (hash == -6629401456044524707L) {
		opnum = 0;
	    } else if (hash == 4567314493499093153L) {
		opnum = 1;
	    } else if (hash == 2540247239754371460L) {
		opnum = 2;
	    } else if (hash == -7180697173555524398L) {
		opnum = 3;
	    } else if (hash == -6692673995071474941L) {
		opnum = 4;
	    } else if (hash == 8109403318525907003L) {
		opnum = 5;
	    } else if (hash == 1455089496897531542L) {
		opnum = 6;
	    } else if (hash == 1981801151837854648L) {
		opnum = 7;
	    } else if (hash == -8470090763305395839L) {
		opnum = 8;
	    } else if (hash == -3415307897127944866L) {
		opnum = 9;
	    } else if (hash == -6937756598383973720L) {
		opnum = 10;
	    } else if (hash == -3936593901412059034L) {
		opnum = 11;
	    } else if (hash == 6303500972804249791L) {
		opnum = 12;
	    } else if (hash == 1650924292415669172L) {
		opnum = 13;
	    } else if (hash == 4952820155395459996L) {
		opnum = 14;
	    } else if (hash == 1203238464359368274L) {
		opnum = 15;
	    } else if (hash == 4207280617435695508L) {
		opnum = 16;
	    } else if (hash == -3104689063901708417L) {
		opnum = 17;
	    } else if (hash == -619376910635146949L) {
		opnum = 18;
	    } else if (hash == 6672352354970976945L) {
		opnum = 19;
	    } else if (hash == -8846410297200282464L) {
		opnum = 20;
	    } else if (hash == -3712191728520119408L) {
		opnum = 21;
	    } else if (hash == -4551743302999662369L) {
		opnum = 22;
	    } else if (hash == -514081168920752739L) {
		opnum = 23;
	    } else if (hash == -8175838051031456159L) {
		opnum = 24;
	    } else if (hash == -1211534336514556103L) {
		opnum = 25;
	    } else if (hash == 7633725995618018756L) {
		opnum = 26;
	    } else if (hash == -2231807742660857826L) {
		opnum = 27;
	    } else if (hash == -7806089699036536482L) {
		opnum = 28;
	    } else if (hash == -521105905602244244L) {
		opnum = 29;
	    } else if (hash == 7871699991178097598L) {
		opnum = 30;
	    } else if (hash == 3534488844816962020L) {
		opnum = 31;
	    } else if (hash == 2433880473442820450L) {
		opnum = 32;
	    } else if (hash == -6795660329173363587L) {
		opnum = 33;
	    } else if (hash == 7866052882904539309L) {
		opnum = 34;
	    } else if (hash == 2586419227654982865L) {
		opnum = 35;
	    } else if (hash == 3242786416605075642L) {
		opnum = 36;
	    }  else {
		throw new UnmarshalException("invalid method hash");
	    }
	} else {
	    // In index mode the per-method hash check is replaced by a single interface-hash check.
	    // The opnum itself is not range-checked here: opnum 37 with a matching hash passes and is
	    // rejected later by the default case.
	    if (hash != interfaceHash)
		throw new SkeletonMismatchException("interface hash mismatch");
	}

	// Precondition: the exported object must be a SessionServiceImpl; any other type throws
	// ClassCastException before any argument is read.
	SessionServiceImpl server = (SessionServiceImpl) obj;
	// Each case number equals the position of its Operation in the operations table, and each case
	// comment names that operation's signature.
	switch (opnum) {
	case 0: // checkState()
	{
	    // No arguments to read, but the input stream is still released before invoking the server
	    // so the connection can move on to writing the reply.
	    theCall.releaseInputStream();
	    // Runs with the call's input already released; if this throws, nothing is written and the
	    // exception leaves dispatch.
	    server.checkState();
	    try {
		// Passing true marks the return as a normal one. For a void method, opening the result
		// stream with nothing written is the whole reply.
		theCall.getResultStream(true);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 1: // closeSession(com.brabelia.platform.security.api.BrabeLiaSessionID)
	{
	    com.brabelia.platform.security.api.BrabeLiaSessionID $param_BrabeLiaSessionID_1;
	    try {
		// The input stream is fetched inside the try so that an IOException while opening it is
		// reported as an unmarshalling error like any read failure.
		ObjectInput in = theCall.getInputStream();
		// The argument is cast to the declared parameter type; the read order must match the order
		// in which the caller wrote the arguments.
		$param_BrabeLiaSessionID_1 = 
		    (com.brabelia.platform.security.api.BrabeLiaSessionID) in.readObject();
	    } catch (IOException e) {
		// Both read failures (I/O and unknown class) are wrapped in UnmarshalException with the
		// original cause attached.
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		// Runs on success and on failure, so the input stream is always released before an
		// unmarshalling error escapes or the server method runs.
		theCall.releaseInputStream();
	    }
	    // Invoked only after every argument has been read and the input released; a partial
	    // argument set never reaches the server.
	    server.closeSession($param_BrabeLiaSessionID_1);
	    try {
		theCall.getResultStream(true);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 2: // createSession(java.lang.String, com.brabelia.platform.security.api.Credentials, java.io.Serializable, java.lang.String, java.lang.String, java.lang.String[])
	{
	    java.lang.String $param_String_1;
	    com.brabelia.platform.security.api.Credentials $param_Credentials_2;
	    java.io.Serializable $param_Serializable_3;
	    java.lang.String $param_String_4;
	    java.lang.String $param_String_5;
	    java.lang.String[] $param_arrayOf_String_6;
	    // Six values are read in declared order; a failure on any one of them aborts the whole
	    // call and createSession is never invoked.
	    try {
		ObjectInput in = theCall.getInputStream();
		$param_String_1 = (java.lang.String) in.readObject();
		$param_Credentials_2 = (com.brabelia.platform.security.api.Credentials) in.readObject();
		// Read as a plain Serializable, so whatever object type the caller sent is accepted as
		// long as it deserializes and is Serializable.
		$param_Serializable_3 = (java.io.Serializable) in.readObject();
		$param_String_4 = (java.lang.String) in.readObject();
		$param_String_5 = (java.lang.String) in.readObject();
		// An array arrives as a single object in the stream and is cast to String[] as a whole,
		// not read element by element.
		$param_arrayOf_String_6 = (java.lang.String[]) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		theCall.releaseInputStream();
	    }
	    // The returned session info is written back with writeObject; a null result is written as
	    // a null reference.
	    com.brabelia.platform.security.api.BrabeLiaSessionInfo $result = 
		server.createSession($param_String_1, $param_Credentials_2, $param_Serializable_3, $param_String_4, $param_String_5, $param_arrayOf_String_6);
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException ioe) {
		// Any failure while opening the result stream or writing the value is reported as a
		// MarshalException, separate from argument-reading errors.
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 3: // die()
	{
	    // Same empty-argument pattern as checkState: release first, then call, then open an empty
	    // normal result.
	    theCall.releaseInputStream();
	    server.die();
	    try {
		theCall.getResultStream(true);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 4: // dieNow()
	{
	    theCall.releaseInputStream();
	    server.dieNow();
	    try {
		theCall.getResultStream(true);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 5: // getActiveConnectionsCountForProduct(java.lang.String)
	{
	    java.lang.String $param_String_1;
	    try {
		ObjectInput in = theCall.getInputStream();
		$param_String_1 = (java.lang.String) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		theCall.releaseInputStream();
	    }
	    // A primitive int result is written with writeInt, not boxed, so the caller must read it
	    // with the matching readInt.
	    int $result = server.getActiveConnectionsCountForProduct($param_String_1);
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeInt($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 6: // getActiveSessions()
	{
	    // The Collection result is written with writeObject, so its element types must be
	    // serializable for the reply to succeed.
	    theCall.releaseInputStream();
	    java.util.Collection $result = server.getActiveSessions();
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 7: // getActiveSessionsCount()
	{
	    theCall.releaseInputStream();
	    // Like the other counts, the int is written raw with writeInt.
	    int $result = server.getActiveSessionsCount();
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeInt($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 8: // getAllConnectionsCountForProduct(java.lang.String)
	{
	    java.lang.String $param_String_1;
	    try {
		ObjectInput in = theCall.getInputStream();
		$param_String_1 = (java.lang.String) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		theCall.releaseInputStream();
	    }
	    int $result = server.getAllConnectionsCountForProduct($param_String_1);
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeInt($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 9: // getAllSessions()
	{
	    theCall.releaseInputStream();
	    java.util.Collection $result = server.getAllSessions();
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 10: // getAllSessionsCount()
	{
	    theCall.releaseInputStream();
	    // Same primitive-return pattern as getActiveSessionsCount.
	    int $result = server.getAllSessionsCount();
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeInt($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 11: // getCurrentState()
	{
	    theCall.releaseInputStream();
	    // The state value is sent as a raw int; its meaning is defined by the server, not here.
	    int $result = server.getCurrentState();
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeInt($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 12: // getHost()
	{
	    theCall.releaseInputStream();
	    java.lang.String $result = server.getHost();
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 13: // getHostname()
	{
	    theCall.releaseInputStream();
	    java.lang.String $result = server.getHostname();
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 14: // getID()
	{
	    theCall.releaseInputStream();
	    com.brabelia.platform.service.api.ServiceID $result = server.getID();
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 15: // getInetAddress()
	{
	    theCall.releaseInputStream();
	    // The InetAddress object is serialized whole with writeObject.
	    java.net.InetAddress $result = server.getInetAddress();
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 16: // getLastSessionTime()
	{
	    theCall.releaseInputStream();
	    java.lang.String $result = server.getLastSessionTime();
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 17: // getPort()
	{
	    theCall.releaseInputStream();
	    // The port travels as a primitive int via writeInt.
	    int $result = server.getPort();
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeInt($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 18: // getPrincipal(com.brabelia.platform.security.api.BrabeLiaSessionID)
	{
	    // Single session-id argument, read and cast the same way as in closeSession.
	    com.brabelia.platform.security.api.BrabeLiaSessionID $param_BrabeLiaSessionID_1;
	    try {
		ObjectInput in = theCall.getInputStream();
		$param_BrabeLiaSessionID_1 = 
		    (com.brabelia.platform.security.api.BrabeLiaSessionID) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		theCall.releaseInputStream();
	    }
	    com.brabelia.platform.security.api.BrabeLiaPrincipal $result = 
		server.getPrincipal($param_BrabeLiaSessionID_1);
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 19: // getProperties()
	{
	    theCall.releaseInputStream();
	    java.util.Properties $result = server.getProperties();
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 20: // getQueueStatistics()
	{
	    theCall.releaseInputStream();
	    // This is the no-argument overload at index 20; the String overload below is index 21 and
	    // returns a single stats object instead of a Collection.
	    java.util.Collection $result = server.getQueueStatistics();
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 21: // getQueueStatistics(java.lang.String)
	{
	    // The String argument is the only thing separating this overload from case 20 at dispatch
	    // time; the selection itself is made by opnum or hash, not by the argument.
	    java.lang.String $param_String_1;
	    try {
		ObjectInput in = theCall.getInputStream();
		$param_String_1 = (java.lang.String) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		theCall.releaseInputStream();
	    }
	    com.brabelia.common.queue.WorkerPoolStats $result = 
		server.getQueueStatistics($param_String_1);
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 22: // getServiceType()
	{
	    theCall.releaseInputStream();
	    java.lang.String $result = server.getServiceType();
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	// Two String arguments are read in declared order; swapping them on the caller side would pass
	// them to the server in the wrong positions without any error.
	case 23: // getSessionsLoggedInToVDB(java.lang.String, java.lang.String)
	{
	    java.lang.String $param_String_1;
	    java.lang.String $param_String_2;
	    try {
		ObjectInput in = theCall.getInputStream();
		$param_String_1 = (java.lang.String) in.readObject();
		$param_String_2 = (java.lang.String) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		theCall.releaseInputStream();
	    }
	    java.util.Collection $result = 
		server.getSessionsLoggedInToVDB($param_String_1, $param_String_2);
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 24: // getStartTime()
	{
	    theCall.releaseInputStream();
	    java.util.Date $result = server.getStartTime();
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 25: // getStateChangeTime()
	{
	    theCall.releaseInputStream();
	    java.util.Date $result = server.getStateChangeTime();
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 26: // getVMID()
	{
	    theCall.releaseInputStream();
	    com.brabelia.platform.vm.controller.VMControllerID $result = server.getVMID();
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 27: // init(com.brabelia.platform.service.api.ServiceID, com.brabelia.common.config.api.DeployedComponentID, java.util.Properties, com.brabelia.platform.service.api.ServiceBusInterface, com.brabelia.common.comm.ServerListenerRegistry)
	{
	    // init takes five arguments, all read as objects in this order before any of them reaches
	    // the server.
	    com.brabelia.platform.service.api.ServiceID $param_ServiceID_1;
	    com.brabelia.common.config.api.DeployedComponentID $param_DeployedComponentID_2;
	    java.util.Properties $param_Properties_3;
	    com.brabelia.platform.service.api.ServiceBusInterface $param_ServiceBusInterface_4;
	    com.brabelia.common.comm.ServerListenerRegistry $param_ServerListenerRegistry_5;
	    try {
		ObjectInput in = theCall.getInputStream();
		$param_ServiceID_1 = 
		    (com.brabelia.platform.service.api.ServiceID) in.readObject();
		$param_DeployedComponentID_2 = 
		    (com.brabelia.common.config.api.DeployedComponentID) in.readObject();
		$param_Properties_3 = 
		    (java.util.Properties) in.readObject();
		// The service-bus argument is deserialized from the stream and cast like the others.
		$param_ServiceBusInterface_4 = 
		    (com.brabelia.platform.service.api.ServiceBusInterface) in.readObject();
		$param_ServerListenerRegistry_5 = 
		    (com.brabelia.common.comm.ServerListenerRegistry) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		theCall.releaseInputStream();
	    }
	    server.init($param_ServiceID_1, $param_DeployedComponentID_2, $param_Properties_3, $param_ServiceBusInterface_4, $param_ServerListenerRegistry_5);
	    try {
		theCall.getResultStream(true);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 28: // isAlive()
	{
	    theCall.releaseInputStream();
	    // A boolean result is written with writeBoolean, matching a readBoolean on the caller
	    // side.
	    boolean $result = server.isAlive();
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeBoolean($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 29: // isSessionValid(com.brabelia.platform.security.api.BrabeLiaSessionID)
	{
	    com.brabelia.platform.security.api.BrabeLiaSessionID $param_BrabeLiaSessionID_1;
	    try {
		ObjectInput in = theCall.getInputStream();
		$param_BrabeLiaSessionID_1 = 
		    (com.brabelia.platform.security.api.BrabeLiaSessionID) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		theCall.releaseInputStream();
	    }
	    // The validity flag is returned as a primitive boolean via writeBoolean.
	    boolean $result = server.isSessionValid($param_BrabeLiaSessionID_1);
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeBoolean($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 30: // pingServer(com.brabelia.platform.security.api.BrabeLiaSessionID)
	{
	    com.brabelia.platform.security.api.BrabeLiaSessionID $param_BrabeLiaSessionID_1;
	    try {
		ObjectInput in = theCall.getInputStream();
		$param_BrabeLiaSessionID_1 = 
		    (com.brabelia.platform.security.api.BrabeLiaSessionID) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		theCall.releaseInputStream();
	    }
	    // Void result: after the call, only an empty normal result stream is opened.
	    server.pingServer($param_BrabeLiaSessionID_1);
	    try {
		theCall.getResultStream(true);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 31: // reinitializeSessionCleanup(java.util.Properties)
	{
	    java.util.Properties $param_Properties_1;
	    try {
		ObjectInput in = theCall.getInputStream();
		$param_Properties_1 = (java.util.Properties) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		theCall.releaseInputStream();
	    }
	    // Properties are deserialized as one object and passed straight through to the server.
	    server.reinitializeSessionCleanup($param_Properties_1);
	    try {
		theCall.getResultStream(true);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 32: // removeSessions(java.util.Collection, com.brabelia.platform.security.api.BrabeLiaSessionID)
	{
	    java.util.Collection $param_Collection_1;
	    com.brabelia.platform.security.api.BrabeLiaSessionID $param_BrabeLiaSessionID_2;
	    try {
		ObjectInput in = theCall.getInputStream();
		// The Collection is cast only to the raw Collection type; its elements are not checked
		// here.
		$param_Collection_1 = (java.util.Collection) in.readObject();
		$param_BrabeLiaSessionID_2 = 
		    (com.brabelia.platform.security.api.BrabeLiaSessionID) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		theCall.releaseInputStream();
	    }
	    boolean $result = 
		server.removeSessions($param_Collection_1, $param_BrabeLiaSessionID_2);
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeBoolean($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 33: // terminateSession(com.brabelia.platform.security.api.BrabeLiaSessionID, com.brabelia.platform.security.api.BrabeLiaSessionID)
	{
	    com.brabelia.platform.security.api.BrabeLiaSessionID $param_BrabeLiaSessionID_1;
	    com.brabelia.platform.security.api.BrabeLiaSessionID $param_BrabeLiaSessionID_2;
	    try {
		// Both session-id arguments share one type, so only their read order tells them apart: the
		// first read is passed first to terminateSession.
		ObjectInput in = theCall.getInputStream();
		$param_BrabeLiaSessionID_1 = 
		    (com.brabelia.platform.security.api.BrabeLiaSessionID) in.readObject();
		$param_BrabeLiaSessionID_2 = 
		    (com.brabelia.platform.security.api.BrabeLiaSessionID) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		theCall.releaseInputStream();
	    }
	    boolean $result = 
		server.terminateSession($param_BrabeLiaSessionID_1, $param_BrabeLiaSessionID_2);
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeBoolean($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 34: // terminateSessions(java.util.Collection, com.brabelia.platform.security.api.BrabeLiaSessionID)
	{
	    java.util.Collection $param_Collection_1;
	    com.brabelia.platform.security.api.BrabeLiaSessionID $param_BrabeLiaSessionID_2;
	    try {
		ObjectInput in = theCall.getInputStream();
		// Same argument layout as removeSessions: a Collection followed by one session id.
		$param_Collection_1 = (java.util.Collection) in.readObject();
		$param_BrabeLiaSessionID_2 = 
		    (com.brabelia.platform.security.api.BrabeLiaSessionID) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		theCall.releaseInputStream();
	    }
	    boolean $result = 
		server.terminateSessions($param_Collection_1, $param_BrabeLiaSessionID_2);
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeBoolean($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 35: // updateSession(com.brabelia.platform.security.api.BrabeLiaSessionID, int)
	{
	    com.brabelia.platform.security.api.BrabeLiaSessionID $param_BrabeLiaSessionID_1;
	    int $param_int_2;
	    try {
		ObjectInput in = theCall.getInputStream();
		// The session id is read first as an object, then the int is read as a raw primitive with
		// readInt; the caller must write them in that same order and form.
		$param_BrabeLiaSessionID_1 = 
		    (com.brabelia.platform.security.api.BrabeLiaSessionID) in.readObject();
		$param_int_2 = in.readInt();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		theCall.releaseInputStream();
	    }
	    // Void result, so an empty normal result stream is the only reply written.
	    server.updateSession($param_BrabeLiaSessionID_1, $param_int_2);
	    try {
		theCall.getResultStream(true);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	case 36: // validateSession(com.brabelia.platform.security.api.BrabeLiaSessionID)
	{
	    com.brabelia.platform.security.api.BrabeLiaSessionID $param_BrabeLiaSessionID_1;
	    try {
		ObjectInput in = theCall.getInputStream();
		$param_BrabeLiaSessionID_1 = 
		    (com.brabelia.platform.security.api.BrabeLiaSessionID) in.readObject();
	    } catch (IOException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } catch (ClassNotFoundException e) {
		throw new UnmarshalException("error unmarshalling arguments", e);
	    } finally {
		theCall.releaseInputStream();
	    }
	    // The token returned by the server is sent back with writeObject.
	    com.brabelia.platform.security.api.SessionToken $result = 
		server.validateSession($param_BrabeLiaSessionID_1);
	    try {
		ObjectOutput out = theCall.getResultStream(true);
		out.writeObject($result);
	    } catch (IOException ioe) {
		throw new MarshalException("error marshalling return", ioe);
	    }
	    break;
	}
	    
	default:
	    // Reached when the opnum is 37 or more (index mode passed the interface-hash check), so an
	    // unknown index is rejected without calling the server.
	    throw new UnmarshalException("invalid method number");
	}
    }
}
