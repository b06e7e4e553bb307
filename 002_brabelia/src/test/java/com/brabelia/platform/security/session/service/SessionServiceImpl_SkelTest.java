/*
 * Drives SessionServiceImpl_Skel directly, with no registry or network. Each call serializes its
 * arguments into a StreamCall; dispatch reads them, invokes the shared service, and writes the
 * result into an in-memory buffer that the test reads back. An operation is picked either by the
 * method hash a client derives from the signature, with operation number -1, or by operation
 * number plus the interface hash. One test runs a full session lifecycle; the other checks that
 * bad hashes and numbers are refused before any session is made.
 */
package com.brabelia.platform.security.session.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brabelia.platform.security.api.BrabeLiaPrincipal;
import com.brabelia.platform.security.api.BrabeLiaSessionID;
import com.brabelia.platform.security.api.BrabeLiaSessionInfo;
import com.brabelia.platform.security.api.Credentials;
import com.brabelia.platform.security.api.SessionToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.rmi.UnmarshalException;
import java.rmi.server.RemoteCall;
import java.rmi.server.SkeletonMismatchException;
import java.security.MessageDigest;

import org.junit.Test;

public class SessionServiceImpl_SkelTest {

    /** The interface hash of the v1.1 stub protocol, as the skeleton holds it. */
    private static final long INTERFACE_HASH = 736542731939711843L;

    /** One call as the RMI runtime hands it to a skeleton: arguments in, the result out, over object streams. */
    private static class StreamCall implements RemoteCall {
        /**
         * Holds all arguments in order, written by the constructor before dispatch reads them.
         */
        private final ObjectInputStream in;
        private final ByteArrayOutputStream result = new ByteArrayOutputStream();
        /**
         * Stays null until getResultStream is called, so result() needs the skeleton to have asked
         * for a result stream first.
         */
        private ObjectOutputStream out;

        StreamCall(Object[] args) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream argsOut = new ObjectOutputStream(bytes);
            // Null elements are written as null references, which the refusal test relies on.
            for (int i = 0; i < args.length; i++) {
                argsOut.writeObject(args[i]);
            }
            // Closing flushes buffered data, so the byte array holds every argument before the
            // input stream is built over it.
            argsOut.close();
            in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        }

        public ObjectOutput getOutputStream() {
            return out;
        }

        /**
         * In memory there is nothing to release or transmit, so this and the other lifecycle
         * callbacks below do nothing.
         */
        public void releaseOutputStream() {
        }

        public ObjectInput getInputStream() {
            return in;
        }

        public void releaseInputStream() {
        }

        /**
         * success is ignored, so a normal result and a thrown exception land in the same buffer.
         * Each call writes a fresh stream header into result, so it should happen once per
         * StreamCall.
         */
        public ObjectOutput getResultStream(boolean success) throws IOException {
            out = new ObjectOutputStream(result);
            return out;
        }

        public void executeCall() {
        }

        public void done() {
        }

        ObjectInputStream result() throws IOException {
            // Closing flushes the object stream so result holds the whole answer; readObject,
            // readBoolean and readInt then read it back in order.
            out.close();
            return new ObjectInputStream(new ByteArrayInputStream(result.toByteArray()));
        }
    }

    /** The method hash an RMI client sends: SHA-1 of the name and descriptor, first 8 bytes little-endian. */
    private static long hash(String name) throws Exception {
        // Takes the first public method with this name, so an overloaded name would hash whichever
        // one getMethods lists first.
        Method[] methods = SessionServiceImpl.class.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (m.getName().equals(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Hashes the writeUTF encoding of the name followed by the JVM descriptor. For
                // example, a method count with no parameters returning int is hashed as
                // "count()I".
                new DataOutputStream(bytes).writeUTF(name + MethodType.methodType(m.getReturnType(), m.getParameterTypes()).toMethodDescriptorString());
                byte[] sha = MessageDigest.getInstance("SHA").digest(bytes.toByteArray()); //$NON-NLS-1$
                long hash = 0;
                // Byte j fills bits 8j to 8j+7, so sha[0] becomes the lowest byte; the 0xFF mask
                // stops negative bytes from sign-extending.
                for (int j = 0; j < 8; j++) {
                    hash += ((long)(sha[j] & 0xFF)) << (j * 8);
                }
                return hash;
            }
        }
        // Reached only when SessionServiceImpl has no public method with this name.
        throw new IllegalArgumentException(name);
    }

    private static ObjectInputStream call(SessionServiceImpl service, String method, Object[] args) throws Exception {
        StreamCall call = new StreamCall(args);
        // Operation number -1 makes dispatch select by method hash. The same service instance is
        // passed on every call, so sessions persist from one call to the next.
        new SessionServiceImpl_Skel().dispatch(service, call, -1, hash(method));
        return call.result();
    }

    /**
     * Signs in, looks the session up and signs out through the skeleton, each call by the method
     * hash a client computes from the signature.
     */
    @Test
    public void logInLookUpAndLogOutThroughDispatch() throws Exception {
        SessionServiceImpl service = new SessionServiceImpl();
        BrabeLiaSessionInfo info = (BrabeLiaSessionInfo)call(service, "createSession", new Object[] {"ann", //$NON-NLS-1$ //$NON-NLS-2$
            new Credentials("pw".toCharArray()), null, "MMShell", "Brabelia", new String[] {"Parts", "1"}}).readObject(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        BrabeLiaSessionID id = info.getSessionID();
        assertEquals("ann", info.getUserName()); //$NON-NLS-1$
        // Checked directly on service: the session created through the skeleton lives in that same
        // instance.
        assertTrue(service.isSessionValid(id));

        Object[] byID = new Object[] {id};
        // Every call builds a fresh StreamCall, so the byID array can be reused.
        assertEquals(id, ((SessionToken)call(service, "validateSession", byID).readObject()).getSessionID()); //$NON-NLS-1$
        assertEquals("ann", ((BrabeLiaPrincipal)call(service, "getPrincipal", byID).readObject()).getName()); //$NON-NLS-1$ //$NON-NLS-2$
        assertTrue(call(service, "isSessionValid", byID).readBoolean()); //$NON-NLS-1$

        // The result of closeSession is never read, but result() still needs the skeleton to have
        // opened a result stream.
        call(service, "closeSession", byID); //$NON-NLS-1$
        assertFalse(call(service, "isSessionValid", byID).readBoolean()); //$NON-NLS-1$
        // A count back at 0 shows that closing removed the only session.
        assertEquals(0, call(service, "getAllSessionsCount", new Object[0]).readInt()); //$NON-NLS-1$
    }

    /**
     * A method hash no operation has, an interface hash of another stub and an operation number
     * past the last are each refused before the service is called.
     */
    @Test
    public void wrongHashOrOperationNumberIsRefused() throws Exception {
        SessionServiceImpl service = new SessionServiceImpl();
        SessionServiceImpl_Skel skel = new SessionServiceImpl_Skel();
        // Six arguments, matching the six that createSession takes above; only the final dispatch
        // gets as far as running it.
        Object[] args = new Object[] {"ann", null, null, null, null, null}; //$NON-NLS-1$
        try {
            // A hash one off matches no method.
            skel.dispatch(service, new StreamCall(args), -1, hash("createSession") + 1); //$NON-NLS-1$
            fail();
        } catch (UnmarshalException e) {
            assertEquals("invalid method hash", e.getMessage()); //$NON-NLS-1$
        }
        try {
            // With a nonnegative operation number the interface hash is compared, so one off is a
            // mismatch.
            skel.dispatch(service, new StreamCall(args), 2, INTERFACE_HASH + 1);
            fail();
        } catch (SkeletonMismatchException e) {
            assertEquals("interface hash mismatch", e.getMessage()); //$NON-NLS-1$
        }
        try {
            // 37 lies past the last operation number the skeleton accepts.
            skel.dispatch(service, new StreamCall(args), 37, INTERFACE_HASH);
            fail();
        } catch (UnmarshalException e) {
            assertEquals("invalid method number", e.getMessage()); //$NON-NLS-1$
        }
        // None of the three refused calls created a session.
        assertEquals(0, service.getAllSessionsCount());

        StreamCall call = new StreamCall(args);
        // Operation number 2 with the right interface hash reaches createSession, as the returned
        // user name shows.
        skel.dispatch(service, call, 2, INTERFACE_HASH);
        assertEquals("ann", ((BrabeLiaSessionInfo)call.result().readObject()).getUserName()); //$NON-NLS-1$
    }
}
