package com.brabelia.metamodels.db.model.processing.helper;

import com.brabelia.metamodels.db.core.URIHelper;
import com.brabelia.metamodels.db.model.exception.ResourceException;
import com.brabelia.metamodels.db.model.pool.ConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.xsd.XSDPackage;

/**
 * Maps the metaclasses of the metamodels in EPackage.Registry (Ecore and XSD among them) to their
 * detail tables: DD_&lt;PACKAGE&gt;_&lt;CLASS&gt; with the element's ID columns (LGCL_ID, UUID1,
 * UUID2, UUID_STRING), one VARCHAR column per stored feature, and TXN_ID. A table is created the
 * first time its metaclass is met.
 */
public class ObjectToDBMappingHelper {

    static {
        // registers the XSD metamodel, which the built-in datatype models are instances of
        XSDPackage.eINSTANCE.getNsURI();
    }

    private final ConnectionPool pool;

    /** metaclass URI -> Mapping, or NONE when the URI names no metaclass */
    private final Map mappings = new HashMap();

    /**
     * Cached for URIs that name no metaclass, so a failed lookup is done only once. Its table and
     * insert are null and its feature list is empty.
     */
    private static final Mapping NONE = new Mapping();

    public ObjectToDBMappingHelper(ConnectionPool pool) {
        this.pool = pool;
    }

    /**
     * @return the insert into the metaclass's detail table, or null if the URI names no metaclass
     */
    public String getInsertStatementForMetaclassURI(String metaclassURI) {
        return getMapping(metaclassURI).insert;
    }

    public String getTableNameForMetaclassURI(String metaclassURI) {
        return getMapping(metaclassURI).table;
    }

    public String getVirtualTableNameForMetaclassURI(String metaclassURI) {
        return getMapping(metaclassURI).virtualTable;
    }

    /**
     * @return the feature URIs of the metaclass's detail table columns, in column order
     */
    public List getFeatureURIsForMetaclassURI(String metaclassURI) {
        return getMapping(metaclassURI).features;
    }

    /**
     * @return the metaclass URI of the type of a reference feature; null if the URI names no
     *         reference
     */
    public String getFeatureDefaultEType(String featureURI) {
        EClass eClass = findClass(URIHelper.getMetaclassURIFromFeatureURI(featureURI));
        if (eClass == null) {
            return null;
        }
        // The feature name is the text after the last '/'. With no '/', lastIndexOf gives -1 and
        // the whole URI is used.
        EStructuralFeature feature = eClass.getEStructuralFeature(featureURI.substring(featureURI.lastIndexOf('/') + 1));
        if (!(feature instanceof EReference)) {
            return null;
        }
        EClass type = ((EReference)feature).getEReferenceType();
        return URIHelper.getMetaClassURI(type.getEPackage().getNsURI(), type.getName());
    }

    /**
     * Returns null when the URI is null, its package is not registered, or the classifier is not
     * an EClass.
     */
    private static EClass findClass(String metaclassURI) {
        if (metaclassURI == null) {
            return null;
        }
        EPackage pkg = EPackage.Registry.INSTANCE.getEPackage(URIHelper.getMetamodelURIFromMetaclassURI(metaclassURI));
        if (pkg == null) {
            return null;
        }
        EClassifier classifier = pkg.getEClassifier(URIHelper.getMetaclassDisplayName(metaclassURI));
        return classifier instanceof EClass ? (EClass)classifier : null;
    }

    /**
     * Synchronized so that the check, the CREATE TABLE and the put happen once per URI string; the
     * HashMap has no other guard.
     */
    private synchronized Mapping getMapping(String metaclassURI) {
        Mapping mapping = (Mapping)mappings.get(metaclassURI);
        if (mapping == null) {
            EClass eClass = findClass(metaclassURI);
            // If createTable throws, nothing is cached, so the next call tries again.
            mapping = eClass == null ? NONE : createTable(metaclassURI, eClass);
            mappings.put(metaclassURI, mapping);
        }
        return mapping;
    }

    private Mapping createTable(String metaclassURI, EClass eClass) {
        Mapping mapping = new Mapping();
        // For example, package "xsd" and class "My-Type" give DD_XSD_MY_TYPE.
        mapping.table = ("DD_" + name(eClass.getEPackage().getName()) + '_' + name(eClass.getName())); //$NON-NLS-1$
        mapping.virtualTable = eClass.getEPackage().getName() + '.' + eClass.getName();
        StringBuffer ddl = new StringBuffer("CREATE TABLE IF NOT EXISTS ").append(mapping.table) //$NON-NLS-1$
            .append(" (LGCL_ID VARCHAR(1024), UUID1 BIGINT, UUID2 BIGINT, UUID_STRING VARCHAR(64)"); //$NON-NLS-1$
        StringBuffer params = new StringBuffer("?, ?, ?, ?"); //$NON-NLS-1$
        List features = new ArrayList();
        // Inherited features come first, in getEAllStructuralFeatures order. The column order, the
        // features list and the '?' markers all follow this one loop, so they stay aligned.
        for (Iterator iter = eClass.getEAllStructuralFeatures().iterator(); iter.hasNext();) {
            EStructuralFeature feature = (EStructuralFeature)iter.next();
            if (feature.isTransient() || feature.isDerived()) {
                continue;
            }
            features.add(URIHelper.getFeatureURI(metaclassURI, feature.getName()));
            // Each name is quoted, and after name() it holds only A-Z, 0-9 and '_'.
            ddl.append(", \"").append(name(feature.getName())).append("\" VARCHAR"); //$NON-NLS-1$ //$NON-NLS-2$
            params.append(", ?"); //$NON-NLS-1$
        }
        ddl.append(", TXN_ID BIGINT NOT NULL)"); //$NON-NLS-1$
        mapping.features = Collections.unmodifiableList(features);
        // There is no column list, so values bind by position. With 3 stored features: 4 ID
        // columns + 3 + TXN_ID = 8 parameters, and the last one is TXN_ID.
        mapping.insert = "INSERT INTO " + mapping.table + " VALUES (" + params + ", ?)"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        Connection connection = null;
        try {
            connection = pool.getConnection("ObjectToDBMappingHelper"); //$NON-NLS-1$
            Statement statement = connection.createStatement();
            statement.execute(ddl.toString());
            statement.close();
            // Commits the CREATE TABLE before the connection goes back to the pool.
            connection.commit();
        } catch (SQLException e) {
            // The DDL text becomes the message. getMapping then caches nothing for this URI.
            throw new IllegalStateException(ddl.toString(), e);
        } catch (ResourceException e) {
            throw new IllegalStateException(ddl.toString(), e);
        } finally {
            // Also reached with connection still null when getConnection threw.
            pool.returnConnection(connection);
        }
        return mapping;
    }

    private static String name(String text) {
        // A null name becomes "NULL". For example, "Xsd-Type 2" becomes "XSD_TYPE_2".
        return String.valueOf(text).toUpperCase().replaceAll("[^A-Z0-9_]", "_"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static class Mapping {
        String table;
        String virtualTable;
        String insert;
        List features = Collections.EMPTY_LIST;
    }
}
