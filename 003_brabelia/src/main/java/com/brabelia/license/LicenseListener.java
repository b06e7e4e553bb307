package com.brabelia.license;

import org.eclipse.core.runtime.IStatus;

/**
 * Receives the failure and information messages of the licence plug-in. Listeners are made from
 * the extensions of the extension point <code>com.brabelia.license.licenseListener</code>.
 */
public interface LicenseListener {

    /**
     * The status severity tells failures from information messages.
     */
    void handleMessage(IStatus status);

    /**
     * Called when the licence plug-in stops; no message follows.
     */
    void shutdown();
}
