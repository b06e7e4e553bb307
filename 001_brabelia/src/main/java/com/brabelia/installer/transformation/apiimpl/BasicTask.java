package com.brabelia.installer.transformation.apiimpl;

import com.brabelia.api.exception.BrabeLiaException;
import com.brabelia.installer.InstallerPlugin;

import org.eclipse.core.runtime.IStatus;

/**
 * A task of the installer. <code>main</code> runs the task whose class it is given:
 * <pre>java ... com.brabelia.installer.transformation.apiimpl.BasicTask com.brabelia.installer.server.tasks.LoadBuiltInDatatypesTask</pre>
 */
public abstract class BasicTask {

    public BasicTask() {
    }

    /**
     * Does the task's work.
     */
    protected abstract void process() throws BrabeLiaException;

    /**
     * Runs the task.
     */
    public void execute() throws BrabeLiaException {
        // Logs the task's class name at INFO before running it.
        logInfo(getClass().getName());
        process();
    }

    protected void logError(Throwable t, String message) {
        InstallerPlugin.Util.log(IStatus.ERROR, t, message);
    }

    protected void logError(String message) {
        InstallerPlugin.Util.log(IStatus.ERROR, message);
    }

    protected void logInfo(String message) {
        InstallerPlugin.Util.log(IStatus.INFO, message);
    }

    protected void logWarning(String message) {
        InstallerPlugin.Util.log(IStatus.WARNING, message);
    }

    /**
     * @param args the class name of the task to run
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: BasicTask <task class>"); //$NON-NLS-1$
            // Exit code 2 means wrong arguments, and 1 means the task threw BrabeLiaException.
            System.exit(2);
        }
        // The task class needs a no-argument constructor. Any failure here, or any other
        // exception, leaves main uncaught.
        BasicTask task = (BasicTask)Class.forName(args[0]).getDeclaredConstructor().newInstance();
        try {
            task.execute();
        } catch (BrabeLiaException e) {
            // Exits with 1 without logging or printing the exception.
            System.exit(1);
        }
    }
}
