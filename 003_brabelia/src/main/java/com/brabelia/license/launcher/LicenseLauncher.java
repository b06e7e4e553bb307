package com.brabelia.license.launcher;

import com.brabelia.license.LicenseListener;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Starts the licence plug-in in the Equinox OSGi framework and asks it for a licence, printing what
 * comes back. The install folder given gets the layout of an installed product: the plug-in and
 * this launcher's listener bundle in <code>eclipse/plugins/</code>, the framework's storage in
 * <code>eclipse/configuration/</code>; the plug-in looks for its licence files in <code>license/</code>.
 * <p>
 * Usage: <code>LicenseLauncher &lt;install folder&gt; &lt;product&gt; &lt;version&gt; &lt;capability&gt;</code>
 */
public class LicenseLauncher {

    /**
     * A class of each runtime bundle, in the order they are started: each bundle is installed from
     * the jar that holds its class.
     */
    private static final String[] RUNTIME_CLASSES = {
        "org.eclipse.core.runtime.IStatus", //$NON-NLS-1$ org.eclipse.equinox.common
        "org.eclipse.core.runtime.jobs.Job", //$NON-NLS-1$ org.eclipse.core.jobs
        "org.eclipse.core.runtime.IExtensionRegistry", //$NON-NLS-1$ org.eclipse.equinox.registry
        "org.osgi.service.prefs.Preferences", //$NON-NLS-1$ org.osgi.service.prefs
        "org.eclipse.core.runtime.preferences.IEclipsePreferences", //$NON-NLS-1$ org.eclipse.equinox.preferences
        "org.eclipse.core.runtime.content.IContentTypeManager", //$NON-NLS-1$ org.eclipse.core.contenttype
        "org.eclipse.equinox.app.IApplication", //$NON-NLS-1$ org.eclipse.equinox.app
        "org.eclipse.core.runtime.Platform"}; //$NON-NLS-1$ org.eclipse.core.runtime

    public static void main(String[] args) throws Exception {
        // Anything other than exactly four arguments prints usage and returns before the framework
        // starts.
        if (args.length != 4) {
            System.out.println("Usage: LicenseLauncher <install folder> <product> <version> <capability>"); //$NON-NLS-1$
            return;
        }
        // Absolute, so the storage path handed to the framework does not depend on the working
        // directory.
        File install = new File(args[0]).getAbsoluteFile();
        File plugins = new File(install, "eclipse/plugins"); //$NON-NLS-1$
        Map config = new HashMap();
        config.put(Constants.FRAMEWORK_STORAGE, new File(install, "eclipse/configuration").getPath()); //$NON-NLS-1$
        // Each run starts from empty framework storage, so bundles installed by an earlier run do
        // not linger.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // The bundles' manifests take their classes from where this class was loaded.
        config.put("brabelia.classes", location(LicenseLauncher.class).getPath()); //$NON-NLS-1$
        // The first FrameworkFactory on the class path is used; with none, next() throws
        // NoSuchElementException.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        try {
            BundleContext context = framework.getBundleContext();
            List bundles = new ArrayList();
            for (int i = 0; i < RUNTIME_CLASSES.length; i++) {
                // reference: installs the jar where it lies instead of copying it into the
                // storage.
                bundles.add(context.installBundle("reference:" + location(Class.forName(RUNTIME_CLASSES[i])).toURI())); //$NON-NLS-1$
            }
            // The licence bundle is kept so the plug-in class can be loaded from it later. Both
            // bundle folders are rewritten from the shipped resources on every run.
            Bundle licence = context.installBundle(bundle(plugins, "com.brabelia.license", "bundle")); //$NON-NLS-1$ //$NON-NLS-2$
            bundles.add(licence);
            bundles.add(context.installBundle(bundle(plugins, "com.brabelia.license.launcher", "launcher"))); //$NON-NLS-1$ //$NON-NLS-2$
            // Bundles are started only after all are installed, in list order: runtime bundles,
            // then the licence plug-in, then the listener bundle.
            for (int i = 0; i < bundles.size(); i++) {
                ((Bundle) bundles.get(i)).start();
            }

            // Reflection is needed because the plug-in class lives in the bundle's class loader,
            // which this class cannot see.
            Class plugin = licence.loadClass("com.brabelia.license.LicensePlugin"); //$NON-NLS-1$
            String product = args[1];
            String version = args[2];
            try {
                // A refused licence comes back wrapped in InvocationTargetException. Its target is
                // printed, and the other checks still run; failures in those later calls are not
                // caught.
                plugin.getMethod("checkLicense", new Class[] {String.class, String.class}).invoke(null, new Object[] {product, version}); //$NON-NLS-1$
                System.out.println("checkLicense: licensed"); //$NON-NLS-1$
            } catch (InvocationTargetException e) {
                System.out.println("checkLicense: " + e.getTargetException()); //$NON-NLS-1$
            }
            System.out.println("isProductLicensed: " + plugin.getMethod("isProductLicensed", new Class[] {String.class, String.class}) //$NON-NLS-1$ //$NON-NLS-2$
                               .invoke(null, new Object[] {product, version}));
            System.out.println("isCapabilityLicensed: " + plugin.getMethod("isCapabilityLicensed", new Class[] {String.class, String.class, String.class}) //$NON-NLS-1$ //$NON-NLS-2$
                               .invoke(null, new Object[] {product, args[3], version}));
            System.out.println("getLicenseDescriptor: " + plugin.getMethod("getLicenseDescriptor", new Class[] {String.class, String.class}) //$NON-NLS-1$ //$NON-NLS-2$
                               .invoke(null, new Object[] {product, version}));
            // getLicenseDir is an instance method, so the instance is fetched first.
            Object instance = plugin.getMethod("getInstance", new Class[0]).invoke(null, new Object[0]); //$NON-NLS-1$
            File dir = (File) plugin.getMethod("getLicenseDir", new Class[0]).invoke(instance, new Object[0]); //$NON-NLS-1$
            System.out.println("getLicenseDir: " + dir.getCanonicalPath()); //$NON-NLS-1$
        } finally {
            // Runs on every path. waitForStop(0) waits with no time limit.
            framework.stop();
            framework.waitForStop(0);
        }
    }

    /**
     * Lays out the bundle folder of the given name from the MANIFEST.MF and plugin.xml shipped in
     * this package's given folder, and returns its install location.
     */
    private static String bundle(File plugins, String name, String folder) throws Exception {
        File dir = new File(plugins, name);
        // mkdirs also creates the plugins and install folders when absent; existing files are
        // replaced one by one.
        new File(dir, "META-INF").mkdirs(); //$NON-NLS-1$
        copy(folder + "/MANIFEST.MF", new File(dir, "META-INF/MANIFEST.MF")); //$NON-NLS-1$ //$NON-NLS-2$
        copy(folder + "/plugin.xml", new File(dir, "plugin.xml")); //$NON-NLS-1$ //$NON-NLS-2$
        return "reference:" + dir.toURI(); //$NON-NLS-1$
    }

    private static void copy(String resource, File to) throws Exception {
        // Resources resolve under /com/brabelia/license/<folder>/. A missing resource leaves in
        // null, so the copy throws.
        InputStream in = LicenseLauncher.class.getResourceAsStream("/com/brabelia/license/" + resource); //$NON-NLS-1$
        try {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            in.close();
        }
    }

    /**
     * @return the jar or folder that the class was loaded from
     */
    private static File location(Class type) throws Exception {
        // The class needs a code source, which a class from the boot class path does not have.
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /**
     * The launcher's licence listener (its bundle's extension): prints each message it is given.
     */
    public static class Listener implements LicenseListener {

        public void handleMessage(IStatus status) {
            // Every severity other than ERROR, warnings included, prints as INFO.
            String severity = status.getSeverity() == IStatus.ERROR ? "ERROR " : "INFO "; //$NON-NLS-1$ //$NON-NLS-2$
            System.out.println("listener: " + severity + status.getCode() + " " + status.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
        }

        public void shutdown() {
            System.out.println("listener: shut down"); //$NON-NLS-1$
        }
    }
}
