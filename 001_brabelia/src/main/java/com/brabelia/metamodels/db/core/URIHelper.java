package com.brabelia.metamodels.db.core;

import org.eclipse.emf.ecore.EPackage;

/**
 * The URIs that name metamodels, metaclasses and features in the repository tables. A metaclass
 * URI is the metamodel (namespace) URI, "#//" and the class name, as EMF names a class; a feature
 * URI is the metaclass URI, "/" and the feature name.
 */
public final class URIHelper {

    private static final String CLASS_SEPARATOR = "#//"; //$NON-NLS-1$
    private static final char FEATURE_SEPARATOR = '/';

    private URIHelper() {
    }

    public static String getMetaClassURI(String metamodelURI, String metaclassName) {
        return metamodelURI + CLASS_SEPARATOR + metaclassName;
    }

    public static String getFeatureURI(String metaclassURI, String featureName) {
        return metaclassURI + FEATURE_SEPARATOR + featureName;
    }

    public static String getMetamodelURIFromMetaclassURI(String metaclassURI) {
        int index = metaclassURI.lastIndexOf(CLASS_SEPARATOR);
        // A URI without "#//" is taken as the metamodel URI itself.
        return index < 0 ? metaclassURI : metaclassURI.substring(0, index);
    }

    public static String getMetaclassURIFromFeatureURI(String featureURI) {
        // Splits at the last '/', so a feature name must not contain '/'. A URI with no '/' at all
        // makes lastIndexOf -1 and substring throws StringIndexOutOfBoundsException.
        return featureURI.substring(0, featureURI.lastIndexOf(FEATURE_SEPARATOR));
    }

    public static String getMetamodelURIFromFeatureURI(String featureURI) {
        return getMetamodelURIFromMetaclassURI(getMetaclassURIFromFeatureURI(featureURI));
    }

    /**
     * @return the name of the registered package of the URI, else its last segment
     */
    public static String getMetamodelDisplayName(String metamodelURI) {
        EPackage pkg = EPackage.Registry.INSTANCE.getEPackage(metamodelURI);
        if (pkg != null && pkg.getName() != null) {
            return pkg.getName();
        }
        String uri = metamodelURI.endsWith("/") ? metamodelURI.substring(0, metamodelURI.length() - 1) : metamodelURI; //$NON-NLS-1$
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    public static String getMetaclassDisplayName(String metaclassURI) {
        int index = metaclassURI.lastIndexOf(CLASS_SEPARATOR);
        return index < 0 ? metaclassURI : metaclassURI.substring(index + CLASS_SEPARATOR.length());
    }
}
