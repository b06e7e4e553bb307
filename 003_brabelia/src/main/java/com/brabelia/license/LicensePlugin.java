package com.brabelia.license;

import com.brabelia.core.PluginUtil;
import com.brabelia.core.plugin.PluginUtilities;
import com.brabelia.core.util.PluginUtilImpl;
import com.brabelia.license.exception.LicenseVerificationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * OSGi bundle activator that locates the license and certificate files, loads the license through
 * LicenseChecker, and relays license messages to registered listeners.
 */
public class LicensePlugin extends Plugin {
    
    /**
     * Plugin id
     */
    public static final String PLUGIN_ID = "com.brabelia.license"; //$NON-NLS-1$    
    
    /**
     * Status code constants
     */
    public static final int LICENSE_INFO_CODE       = 100; 
    /**
     * Status codes used in the IStatus objects this plugin creates and logs.
     */
    public static final int LICENSE_FAILURE_CODE    = 101;
    public static final int LICENSE_MISSING_CODE    = 102;
    public static final int LICENSE_CERT_MISSING_CODE = 103;

    private static final String BUNDLE_NAME = "com.brabelia.license.i18n"; //$NON-NLS-1$

    /**
     * Message lookup and logging helper for this plugin. The resource bundle is loaded when the
     * class is initialized.
     */
    public static final PluginUtil Util = new PluginUtilImpl(PLUGIN_ID, BUNDLE_NAME, ResourceBundle.getBundle(BUNDLE_NAME));
    
    public static boolean DEBUG = false;
    
    /**
     * The "dot" delimeter ("."). Commonly used when specifying products 
     * and capabilities.
     */
    public static final String DELIMITER = "."; //$NON-NLS-1$
    
    /**
     * Nested names for the license listener extension point and its element and attribute keys.
     */
    public static class EXTENSION_POINT {
        
        public static class LICENSE_NOTIFIER {
            
            /** Simple name of the extension point */
            public static final String ID = "licenseListener"; //$NON-NLS-1$
            
            /** Required for looking up elements in an extension */
            public static final String UNIQUE_ID = PLUGIN_ID + "." + ID; //$NON-NLS-1$
            
            public static class ELEMENTS {
                public static final String CLASS = "class"; //$NON-NLS-1$
            }
            
            public static class ATTRIBUTES {
                public static final String NAME = "name"; //$NON-NLS-1$
            }
            
        }
    }

    /**
     * Set in start. The static methods dereference it, so calling them before the bundle starts
     * throws NullPointerException.
     */
    private static LicensePlugin INSTANCE;
    
    /**
     * Set only at the end of a fully successful initialize, so a failed attempt is tried again on
     * the next call.
     */
    private boolean initialized;

    private String initializedFailureMessage;

    /**
     * Created lazily by fireMessage. All access is guarded by notifierLock.
     */
    private List notifiers;
    private final Object notifierLock = new Object();
    
    private File licenseDirLocation = null; 
    
    /** 
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception {
        super.start(context);
        
        // Published before the logger is set up, so the static checks can find the instance.
        INSTANCE = this;
        
        // Initialize the PlatformLogger.
        ((PluginUtilImpl) Util).initializePlatformLogger(this);
    }
    
    /**
     * Finds the license file and certificate, then loads the license. It prefers a license
     * directory three levels above the plugin install location and falls back to the plugin
     * directory itself.
     */
    protected void initialize() throws CoreException {
        if (this.initialized) {
            return;
        }
        
        // Create the notifier to handle messages coming from the license checker...
        // Loading from plugin.
        // Verify that the license file exists.  Can't load the license if the license
        // doesn't exist.
        URL fileUrl = null;
        URL localFileUrl = null;
        URL localLicenseDirUrl = null;
        boolean bUsePluginDir = false;
        boolean bUseLicenseDir = false;
        File licenseDir = null;
        
        // The notifier is registered with LicenseChecker only after both files have been found.
        LicenseChecker.Notifier notifier = new LicenseNotifier();
        // These URLs become the classpath of the class loader used to load the license.
        List urls = new ArrayList(2);
        
        try {
            localFileUrl = Platform.resolve(getBundle().getEntry("/")); //$NON-NLS-1$
            // The relative path depends on the plugin folder sitting three levels below the
            // install root.
            localLicenseDirUrl = new URL(localFileUrl.toString() + "../../../license/"); // license dir, relative to the plugin dir. //$NON-NLS-1$
            localLicenseDirUrl = Platform.resolve(localLicenseDirUrl);
            
            licenseDir = getFile(localLicenseDirUrl);
            // With the license directory present, only that directory is searched and placed on
            // the loader's classpath.
            if ( licenseDir.exists() ) {
            	urls.add(localLicenseDirUrl);
           	 	bUsePluginDir = false;
           	 	bUseLicenseDir = true;
            } else { // the licensedir doesn't exist.
           	 	bUsePluginDir = true;
           	 	bUseLicenseDir = false;
            }
        } catch (FileNotFoundException e) { // be aware, the above code will throw this error if it can't be found.
           	// Any failure while resolving the directory falls back to the plugin directory.
           	bUsePluginDir = true;
       	 	bUseLicenseDir = false;
        } catch (Throwable t) {
        	LicensePlugin.Util.log(t);
           	bUsePluginDir = true;
       	 	bUseLicenseDir = false;
        }
        if ( bUsePluginDir ) {
        	urls.add(localFileUrl);
        }
        try{
      	    // In the fallback case localFileUrl can still be null at this point, and the exception
      	    // is caught below.
      	    localFileUrl = Platform.resolve(localFileUrl);
        	// Note: handle the instance of a missing license.
            boolean licenseExists = false;
            File licFile;
        	if( bUsePluginDir ) {
        		fileUrl  = new URL(localFileUrl.toString() + "BrabeLiaLicense.xml"); //$NON-NLS-1$
        		licFile = getFile(fileUrl);
        		licenseExists = licFile.exists();
        		licenseDirLocation = getFile(localFileUrl); // if we can, get this set.
        	}
        	// The license directory is consulted only when the plugin directory was not used or
        	// did not contain the file.
        	if( bUseLicenseDir && !licenseExists && localLicenseDirUrl != null) { // need to handle whether licenseDir exists
        		fileUrl  = new URL(localLicenseDirUrl.toString() + "BrabeLiaLicense.xml"); //$NON-NLS-1$
        		licFile = getFile(fileUrl);
        		licenseExists = licFile.exists();
        		licenseDirLocation = getFile(localLicenseDirUrl); // if we can, get this set.
        	}
            // A missing license is recorded as the failure message and broadcast to listeners. The
            // CoreException itself is thrown later, after the certificate step.
            if (!licenseExists) {
                String sPath2 = "";
                if ( bUseLicenseDir ) {
                	sPath2 = licenseDir.getCanonicalPath();
                	licenseDirLocation = licenseDir;
                } else {
            	 	localFileUrl = Platform.resolve(localFileUrl);
                 	licenseDir = getFile(localFileUrl);
                   	sPath2 = licenseDir.getCanonicalPath();
                   	licenseDirLocation = licenseDir;
                }
                Object[] params = null;
                String aMsg = null;
                // The wording depends on whether a product is defined, which adds the product
                // owner name to the message.
                if (Platform.getProduct() == null){
                	params = new Object[] {sPath2};
                	aMsg = Util.getString("LicensePlugin.Unable_to_file_license_file", params); //$NON-NLS-1$
                }
                else{
                	params = new Object[] {Platform.getProduct().getProperty("ownerName"), sPath2}; //$NON-NLS-1$
                	aMsg = Util.getString("LicensePlugin.missingProductLicenseFile", params); //$NON-NLS-1$
                }
                this.initializedFailureMessage = aMsg;
                IStatus status = new Status(IStatus.ERROR, LicensePlugin.PLUGIN_ID, LicensePlugin.LICENSE_MISSING_CODE, aMsg, null);
                fireMessage(status);
        	}
        }catch(Throwable e){
        	// Any unexpected error also becomes the failure message, which blocks the certificate
        	// check and the loading step.
        	this.initializedFailureMessage = e.getLocalizedMessage();
        	LicensePlugin.Util.log(e);
        }
        	
        
        // Verify that the certificate file exists.  Can't load the license information otherwise.
        if (this.initializedFailureMessage == null) {
            try {
            	boolean certFileExists = false;
                File certFile;
                String path2 = "";
                URL certURL;
                if ( bUsePluginDir ) {
                	certURL = new URL(localFileUrl.toString() + "brabelia.cert"); //$NON-NLS-1$
                    certFile = getFile(certURL); 
                    certFileExists = certFile.exists();
    	        	path2 = certFile.getParent();
                }
            	// Same search order as the license file: plugin directory first, then the license
            	// directory.
            	if( bUseLicenseDir && !certFileExists && localLicenseDirUrl != null) { // need to handle whether licenseDir exists
            		certURL  = new URL(localLicenseDirUrl.toString() + "brabelia.cert"); //$NON-NLS-1$
            		certFile = getFile(certURL);
            		certFileExists = certFile.exists();
            		path2 = certFile.getParent();
            	}
                if ( !certFileExists ) {
                    Object[] params = null;
                    String msg = null;
                    if (Platform.getProduct() == null){
                	    params = new Object[] {path2, "brabelia.cert"}; //$NON-NLS-1$
                	    msg = Util.getString("LicensePlugin.Unable_to_file_cert_file", params); //$NON-NLS-1$
                    }
                    else{
                    	Object company = Platform.getProduct().getProperty("ownerName"); //$NON-NLS-1$
                        params = new Object[] {company, path2, "brabelia.cert"}; //$NON-NLS-1$
                        msg = Util.getString("LicensePlugin.missingProductCertFile", params);	         //$NON-NLS-1$
                    }
                    this.initializedFailureMessage = msg;
                    IStatus status = new Status(IStatus.ERROR, LicensePlugin.PLUGIN_ID, LicensePlugin.LICENSE_CERT_MISSING_CODE, msg, null);
                    fireMessage(status);
                }
            }catch(Throwable e){
                this.initializedFailureMessage = e.getLocalizedMessage();
                LicensePlugin.Util.log(e);
            }
        }
                                
        // The loader is built before the failure check. A failed initialize throws right after
        // without using it.
        URL[] urlArray = (URL[]) urls.toArray(new URL[urls.size()]);
        ClassLoader classLoader = new URLClassLoader(urlArray, getClass().getClassLoader());
        
        // Once set, the failure message is never cleared, so every later initialize call in this
        // instance throws the same error.
        if (this.initializedFailureMessage != null) {
            throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, LICENSE_FAILURE_CODE, this.initializedFailureMessage, null));
        }
                    
        // Load the license using the plugin classloader...
        ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
        try {                
            // The context loader is switched because license loading may resolve resources through
            // it. It is restored when loading ends.
            Thread.currentThread().setContextClassLoader(classLoader);

            // The notifier is registered before loading so that messages raised during loading
            // reach the listeners.
            LicenseChecker.registerNotifier(notifier);
            LicenseChecker.loadLicense(classLoader);
        }
        catch (LicenseVerificationException lve) {
            // The LicenseChecker handles this and reports it correctly...
        }
        catch (Throwable t) {
            Object[] params = {t.getLocalizedMessage()};
            String msg = Util.getString("LicensePlugin.Error_while_initializing_license_utility", params); //$NON-NLS-1$
            this.initializedFailureMessage = msg;
            IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, LICENSE_FAILURE_CODE, msg, t);
            LicensePlugin.Util.log(status);
            throw new CoreException(status);
        } finally {
            Thread.currentThread().setContextClassLoader(currentClassLoader);
        }
        this.initialized = true;
    }

    /**
     * Uses only the URL path, so it assumes a file: URL that has already been resolved.
     */
    protected File getFile(URL url){
        String path = url.getPath();
        File result = new File(path);
        return result;
    }
    
    /**
     * Synchronized on both the instance and notifierLock. notifierLock is the one stop also uses.
     */
    protected synchronized void fireMessage(IStatus msg) {

        // Need to synchronized on the notifierLock to make sure that shutdown doesn't occur at the same time.
    	synchronized (this.notifierLock) {
            // Create the license listeners if they don't exist already...
            if (this.notifiers == null) {
                // Listeners are created once, on the first message, from the license listener
                // extensions. Extensions whose class is not a LicenseListener are logged and
                // skipped.
                this.notifiers = new ArrayList();
                String id = new StringBuffer(PLUGIN_ID)
                    .append(DELIMITER).append(LicensePlugin.EXTENSION_POINT.LICENSE_NOTIFIER.ID)
                    .toString();
                IExtension[] extensions = PluginUtilities.getExtensions(id);
                for (int i = 0; i < extensions.length; i++) {
                    IExtension extension = extensions[i];
                    String element = LicensePlugin.EXTENSION_POINT.LICENSE_NOTIFIER.ELEMENTS.CLASS;
                    String attribute = LicensePlugin.EXTENSION_POINT.LICENSE_NOTIFIER.ATTRIBUTES.NAME;
                    try {
                        Object instance = PluginUtilities.createExecutableExtension(extension, element, attribute);
                        if (instance instanceof LicenseListener) {
                            this.notifiers.add(instance);
                        } else {
                            Object[] params = {extension.getUniqueIdentifier()};
                            String message = LicensePlugin.Util.getString("LicensePlugin.Extension_class_not_instanceof_LicenseNotifier", params); //$NON-NLS-1$
                            LicensePlugin.Util.log(message);
                        }
                    } catch (CoreException e) {
                        LicensePlugin.Util.log(e);
                    }
                }
            }        
    
    
            // Send the message to the log.
            LicensePlugin.Util.log(msg);
            
            // Notify the other listeners...
            for (Iterator iter = this.notifiers.iterator(); iter.hasNext(); ) {
                final LicenseListener notifier = (LicenseListener) iter.next();
                try {
                    ISafeRunnable runnable = new ISafeRunnable() {
                        public void handleException(Throwable exception) {
                            String msg = LicensePlugin.Util.getString("LicensePlugin.Error_while_handling_message"); //$NON-NLS-1$                        
                            LicensePlugin.Util.log(IStatus.ERROR, exception, msg);
                        }
                        public void run() throws Exception {
                            notifier.handleMessage(msg);
                        }
                    };
                    // Runs each listener through Platform.run, so a failing listener is logged and
                    // the others still receive the message.
                    Platform.run(runnable);
                }
                catch (Throwable t) {
                    LicensePlugin.Util.log(t);
                }
            }
    	}
    }
    
    /** 
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
        // After notifiers are shut down and removed, a later fireMessage will not build them
        // again, because the list is now empty rather than null.
        super.stop(context);
        
        // Need to synchronized on the notifierLock to make sure that fireMessage doesn't occur at the same time.
    	synchronized (this.notifierLock) {
            if (this.notifiers != null) {
                for (Iterator iter = this.notifiers.iterator(); iter.hasNext(); ) {
                    LicenseListener notifier = (LicenseListener) iter.next();
                    notifier.shutdown();
                    iter.remove();
                }
            }
    	}
    }       
    
    /**
     * Provides an adapter for the {@link LicenseChecker} utility class.
     */
    protected class LicenseNotifier implements LicenseChecker.Notifier {
        /**
         * Forwards LicenseChecker messages as plugin statuses with the failure or info code.
         */
        public void showFailureMessage(String message) {
            LicensePlugin.fireFailureMessage(message);
        }
        public void showInfoMessage(String message) {
            LicensePlugin.fireInfoMessage(message);            
        }
    }


    /** 
     * Check the license, throw an exception if it is invalid.
     * @param productName
     * @param version
     * @throws CoreException
     */
    public static void checkLicense(String productName, String version) throws CoreException {
        // Initializes first; an initialization failure propagates as the CoreException.
        INSTANCE.initialize();
        
        boolean validLicense = LicenseChecker.hasValidProductLicense(productName, version);
        
        if (!validLicense) {
            Object[] params = {productName, version};
            String msg = Util.getString("LicensePlugin.checkLicenseFailure", params); //$NON-NLS-1$
            throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, LICENSE_FAILURE_CODE, msg, null));
        }
        
    }


    /** 
     * Check the license, throw an exception if it is invalid.
     * @param productName
     * @param version
     * @param nUnits
     * @throws CoreException
     */
    public static void checkLicense(String productName, String version, int nUnits) throws CoreException {
        // Same as the two-argument check, with the unit count also validated.
        INSTANCE.initialize();
        
        boolean validLicense = LicenseChecker.hasValidProductLicense(productName, version, nUnits);
        
        if (!validLicense) {
            Object[] params = {productName, version};
            String msg = Util.getString("LicensePlugin.checkLicenseFailure", params); //$NON-NLS-1$
            throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, LICENSE_FAILURE_CODE, msg, null));
        }
        
    }

    /** 
     * Check the license, throw an exception if it is invalid.
     * @param productName
     * @param version
     * @param checkIP if true, the IP validation will be performed as part of the validation
     * @throws CoreException
     */
    public static void checkLicense(String productName, String version, boolean checkIP) throws CoreException {
        // Same as the two-argument check, with IP validation also performed when checkIP is true.
        INSTANCE.initialize();
        
        boolean validLicense = LicenseChecker.hasValidProductLicense(productName, version, checkIP);
        
        if (!validLicense) {
            Object[] params = {productName, version};
            String msg = Util.getString("LicensePlugin.checkLicenseFailure", params); //$NON-NLS-1$
            throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, LICENSE_FAILURE_CODE, msg, null));
        }
        
    }

    /** 
     * Get a copy of the chosen license descriptor
     * @param productName
     * @param version
     * @return A LicenseDescriptor for the selected product,
     *         null if the product or version is not in the license.
     */
    
    public static LicenseDescriptor getLicenseDescriptor(String productName, String version) {
        // Does not initialize the plugin, so the result depends on whether the license was already
        // loaded.
        return LicenseChecker.getLicenseDescriptor(productName, version);
    }

    
    /** 
     * Get a copy of the chosen license descriptor
     * @param productName
     * @param version
     * @param type
     * @param ipAddress
     * @return A LicenseDescriptor for the selected product,
     *         null if the product or version is not in the license.
     */
    
    public static LicenseDescriptor getLicenseDescriptor(String productName, String version,
                                                         String type, String ipAddress) {
        return LicenseChecker.getLicenseDescriptor(productName, version, type, ipAddress);
    }

    
    /**
     * Fire an error message.
     * @param msg
     */
    protected static void fireFailureMessage(String msg) {
        IStatus status = new Status(IStatus.ERROR, PLUGIN_ID, LICENSE_FAILURE_CODE, msg, null);
        INSTANCE.fireMessage(status);
    }
    
    /**
     * Fire an information message.
     * @param msg
     */
    protected static void fireInfoMessage(String msg) {
        IStatus status = new Status(IStatus.INFO, PLUGIN_ID, LICENSE_INFO_CODE, msg, null);
        INSTANCE.fireMessage(status);
    }


    /**
     * Check if the given capability is licensed.
     * Invalid if the product is not licensed for the given version.
     * @param theProductName
     * @param theCapabilityName
     * @param theVersion
     * @return <code>true</code> if the capability is found in the product and licensed
     */
    
    public static boolean isCapabilityLicensed(String theProductName, String theCapabilityName, String theVersion) {
        
        // First make sure the product is licensed.
        boolean result = isProductLicensed(theProductName, theVersion);
        
        // The capability name is checked as if it were a product name, against the same version.
        if (result) {
            result = LicenseChecker.hasValidProductLicense(theCapabilityName, theVersion);
        }
        
        return result;
    }


    /**
     * Determine if a product is licensed for the given version.
     * @param theProductName
     * @param theVersion
     * @return <code>true</code> if the name is found in the license
     */
    public static boolean isProductLicensed(String theProductName, String theVersion) {
        // Does not initialize the plugin; unlike checkLicense, a license that was never loaded
        // simply gives false.
        return LicenseChecker.hasValidProductLicense(theProductName, theVersion);
    }

    /**
     * An initialization failure is logged and swallowed. The instance is still returned, so its
     * initialized flag must be checked.
     */
    public static LicensePlugin getInstance() {
        try{
            if (!INSTANCE.initialized) {
                INSTANCE.initialize();
            }
        }catch(CoreException err){
            Util.log(err);
        }
        return INSTANCE;
    }

    /**
     * Returns the license directory; if not yet initialized, it is resolved
     * from the plugin install location.
     */
    public File getLicenseDir() {
        // Before initialization, looks for a "license" folder under the install location. After
        // initialization, returns the directory recorded by initialize.
        URL installUrl = null;
        
        if ( !this.initialized) {
            try {
                installUrl = Platform.resolve(getBundle().getEntry("/")); //$NON-NLS-1$
            	URL licenseDirUrl = new URL(installUrl.toString() + "../../../license/"); //$NON-NLS-1$
            	licenseDirUrl = Platform.resolve(licenseDirUrl);
            	// Overwrites the cached location on every call made before initialization
            	// succeeds.
            	this.licenseDirLocation = getFile(licenseDirUrl);
            } catch (MalformedURLException err) {
                Util.log(err);
            } catch (IOException err) {
                Util.log(err);
            }
        }
        // May be null if resolution failed, or if initialize stopped before recording a location.
        return this.licenseDirLocation;
    }
}
