package com.brabelia.dqp.tools.mmshell;

import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.metamodels.core.AnnotationContainer;
import com.brabelia.metamodels.core.ModelAnnotation;
import com.brabelia.metamodels.diagram.DiagramContainer;
import com.brabelia.metamodels.relational.RelationalEntity;
import com.brabelia.metamodels.relational.util.RelationalTypeMappingImpl;
import com.brabelia.modeler.core.container.Container;
import com.brabelia.modeler.core.types.DatatypeManager;
import com.brabelia.modeler.jdbc.CaseConversion;
import com.brabelia.modeler.jdbc.JdbcException;
import com.brabelia.modeler.jdbc.JdbcFactory;
import com.brabelia.modeler.jdbc.JdbcImportSettings;
import com.brabelia.modeler.jdbc.JdbcPackage;
import com.brabelia.modeler.jdbc.JdbcSource;
import com.brabelia.modeler.jdbc.SourceNames;
import com.brabelia.modeler.jdbc.metadata.Includes;
import com.brabelia.modeler.jdbc.metadata.JdbcNode;
import com.brabelia.modeler.jdbc.metadata.impl.ImportSettingsSelectionVisitor;
import com.brabelia.modeler.jdbc.metadata.impl.JdbcDatabaseImpl;
import com.brabelia.modeler.jdbc.metadata.impl.JdbcNodeImpl;
import com.brabelia.modeler.jdbc.metadata.impl.JdbcNodeSelections;
import com.brabelia.modeler.jdbc.relational.impl.RelationalModelProcessorImpl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.ecore.resource.Resource;

/** 
 * The <code>JdbcImporter</code> class represents the functionality for managing JDBC connections
 * and importing metadata.
 */
public final class JdbcImporter {
    
    //============================================================================================================================
    // Static Methods
    
    private static void addImportOption( final Map options,
                                         final String name ) {
        // The description is looked up under the key "JdbcImporter.description." plus the feature
        // name, so each option listed here needs a matching entry in the plugin's message bundle.
        options.put(name,DQPToolsPlugin.UTIL.getString("JdbcImporter.description." + name));
    }

    /**
     * @return sorted map of names of valid import options and their text descriptions
     */
    public static Map getImportOptions() {
        final JdbcPackage pkg = JdbcPackage.eINSTANCE;
        // A TreeMap keeps the option names in sorted order for display; ExcludedObjectPaths is not
        // listed here even though setImportOptions accepts it.
        final Map options = new TreeMap();
    
        addImportOption(options,pkg.getJdbcImportSettings_IncludedTableTypes().getName());
        addImportOption(options,pkg.getJdbcImportSettings_IncludeForeignKeys().getName());
        addImportOption(options,pkg.getJdbcImportSettings_IncludeIndexes().getName());
        addImportOption(options,pkg.getJdbcImportSettings_IncludeApproximateIndexes().getName());
        addImportOption(options,pkg.getJdbcImportSettings_IncludeUniqueIndexes().getName());
        addImportOption(options,pkg.getJdbcImportSettings_IncludeProcedures().getName());
        addImportOption(options,pkg.getJdbcImportSettings_CreateCatalogsInModel().getName());
        addImportOption(options,pkg.getJdbcImportSettings_CreateSchemasInModel().getName());
        addImportOption(options,pkg.getJdbcImportSettings_ConvertCaseInModel().getName());
        addImportOption(options,pkg.getJdbcImportSettings_GenerateSourceNamesInModel().getName());
        
        return options;
    }

    //============================================================================================================================
    // Variables
    
    /**
     * The current JDBC source.
     */
    private JdbcSource src;
    
    /**
     * The current connection.
     */
    private Connection connection;
    
    /**
     * The database to select from and import.
     */
    private JdbcDatabaseImpl db;
    
    //============================================================================================================================
    // Methods
    
    /**
     * Closes the connection if it exists.
     * @throws SQLException if there is a problem when attempting to close the connection.
     * @see java.sql.Connection#close()
     */
    public void close() throws SQLException {
        if ( this.connection != null ) {
            this.connection.close();
            this.connection = null;
            this.db = null;
        }
    }
    
    /**
     * Creates a new connection to a JDBC source.
     * @param source the Jdbc source that contains contains the driver properties and URL
     * @param password the password to use for the connection
     * @throws JdbcException if there is a problem discovering the available driver(s).
     * @throws SQLException if there is a problem using the driver(s)
     */
    public Connection connect( final JdbcSource source,
                               final String password ) throws JdbcException, SQLException {
        // Only one connection is held at a time; connecting again closes the previous one first.
        if ( this.connection != null ) {
            close();
        }

        this.src = source;
        this.connection = JdbcManager.get().createConnection(this.src,password);
        final JdbcNodeSelections selections = new JdbcNodeSelections();
        // A fresh selection set is built per connection, so node selections from an earlier source
        // never carry over.
        this.db = new JdbcDatabaseImpl(this.connection,null,selections);
        
        return this.connection;
    }
    
    /**
     * Attempts to locate the JDBC node with the specified path amongst the supplied node's children.
     * @param path the path of the node being sought; may not be null
     * @param node the start node; may not be null
     * @return the node with the supplied path if found, or null if not found.
     */
    private JdbcNode findNode( final IPath path,
                               final JdbcNode node ) throws JdbcException {
        // First check the supplied node ...
       final String pathText = path.toString().toLowerCase();
       final IPath parentPath = node.getPath();
       final String parentPathText = parentPath.toString().toLowerCase();
       if ( pathText.equals(parentPathText) ) {
           return node;
       }

       // Try each of the children ...
       if ( pathText.startsWith(parentPathText) ) {
           final JdbcNode[] children = node.getChildren();
           int ndx = children.length;
           // Children are walked from last to first, so when two children match, the later one
           // wins.
           while ( --ndx >= 0 ) {
               final JdbcNode child = findNode(path,children[ndx]);
               if ( child != null ) {
                   return child;
               }
           }
       }
       
       // Otherwise we could not find a match
       return null;
    }
    
    /**
     * Returns the JdbcImportSettings object associated with the current JDBC source, creating it if needed.
     * @return the import settings; never null
     * @see #connect(JdbcSource, String)
     */
    public JdbcImportSettings getImportSettings() {
        // Requires connect to have been called first; src is null otherwise and this throws
        // NullPointerException.
        JdbcImportSettings settings = this.src.getImportSettings();

        if ( settings == null ) {
            settings = JdbcFactory.eINSTANCE.createJdbcImportSettings();
            // New settings start with catalogs and schemas not created in the model; processor
            // options from the configuration file may override this in the next step.
            settings.setCreateCatalogsInModel(false);
            settings.setCreateSchemasInModel(false);

            final JdbcManager mgr = JdbcManager.get();
            final String procName = mgr.getProcessor(this.src.getDriverClass());

            if ( procName != null ) {
                final Map options = mgr.getImportOptions(procName);

                if ( options != null ) {
                    setImportOptions(settings,options);
                }
            }

            // The settings are stored on the source, so later calls return the same object and
            // edits to it persist.
            this.src.setImportSettings(settings);
        }

        return settings;
    }
    
    /**
     * Imports from the source database and builds a model with the supplied options.  The
     * options parameter should indicate the metadata objects to import; if this argument is null, or if the arguments
     * have not been set, then the {@link JdbcDatabase} will select the default objects defined by the database.
     * There is also an optional {@link com.brabelia.modeler.jdbc.JdbcImportSettings}, and if this exists the import
     * settings will be {@link com.brabelia.modeler.jdbc.JdbcImportSettings#getExcludedObjectPaths() initially filtered}
     * @param objectPaths an optional list of objects to import
     * @param resource the empty resource to which the metadata is to be imported.
     * @return the status indicating the result of the operation; never null
     * @throws IllegalStateException if there is no connection (see {@link #connect(JdbcSource,String)};
     * @throws IllegalArgumentException if the supplied resource is null
     * @throws ClassNotFoundException if the implementation class defined by the driver is not found.
     * @throws CoreException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    public IStatus importModel( final String objectPaths,
                                final Resource resource )
        throws ClassNotFoundException, CoreException, IllegalAccessException, InstantiationException {
        // Fails with IllegalStateException before any other argument is checked.
        verifyConnected();

        if ( resource == null) {
            throw new IllegalArgumentException(DQPToolsPlugin.UTIL.getString("JdbcImporter.nullResource"));
        }

        // Default nodes are selected only when no paths are given; an all-blank string still
        // enters the tokenizing step below but yields no tokens.
        if ( objectPaths == null || objectPaths.trim().length() == 0 ) {
            final IStatus status = this.db.selectDefaultNodes();
            if ( !status.isOK() ) {
                return status;
            }
        }

        // Get the import settings ...
        final JdbcImportSettings settings = getImportSettings();
        JdbcNode node;

        // Specify the object paths to import from the source database ...
        if ( objectPaths != null ) {
            // Paths may be separated by commas, semicolons or colons, so "/a/b;/a/c" names two
            // objects; a colon can therefore never appear inside a path.
            final StringTokenizer iter = new StringTokenizer(objectPaths,",;:");
            while( iter.hasMoreTokens() ) {
                // Each token is made absolute and stripped of a trailing slash so that "a/b/"
                // matches the node path "/a/b".
                final IPath path = new Path(iter.nextToken()).removeTrailingSeparator().makeAbsolute();
                node = findNode(path,this.db);
                if ( node == null ) {
                    throw new IllegalArgumentException(DQPToolsPlugin.UTIL.getString("noSourceObject",path));
                }

                // Mark the node as selected ...
                node.setSelected(true);
            }   // while
        }

        // Remove the excluded/filtered object paths ...
        List list = settings.getExcludedObjectPaths();
        // Exclusions are applied after the selections, so an excluded path wins over an explicitly
        // requested one; an exclusion that matches no node is ignored.
        Iterator i = list.iterator();
        IPath path;
        while (i.hasNext()) {
            path = new Path((String)i.next());
            node = findNode(path,this.db);
            if ( node != null ) {
                node.setSelected(false);
            }
        }   // while

        // Get the valid types in the method ...
        Set validTypes = new HashSet();     // possible valid types
        // Default types skip anything whose upper-cased name starts with SYSTEM or ends with
        // INDEX, e.g. "SYSTEM TABLE" and "INDEX".
        final Set dfltTypes = new HashSet();      // the dflt types (omits system and index types)
        ResultSet result = null; 
        try {
            // If the driver cannot report table types, validTypes becomes null and the requested
            // types are used without checking.
            result = db.getDatabaseMetaData().getTableTypes();
            while ( result.next() ) {
                final String type = result.getString(1);
                validTypes.add(type);
                final String upperType = type.toUpperCase();
                if ( !upperType.startsWith("SYSTEM") && !upperType.endsWith("INDEX") ) {
                    // Add this as a default type ...
                    dfltTypes.add(type);
                }
            }
        } catch ( SQLException err ) {
            // the valid types are unknown, so skip the validation
            validTypes = null;
        } finally {
            if ( result != null ) {
                try {
                    result.close();
                } catch ( SQLException err ) {
                    // ignore
                }
            }
        }

        // Update the include objects options on the managed ModelObject ...
        final List types = settings.getIncludedTableTypes();
        // Each requested type must match a type reported by the driver ignoring case, and is
        // replaced by the driver's own spelling, e.g. "table" becomes "TABLE".
        if ( validTypes != null ) {
            // Check each type to see that it is valid
            final ListIterator typesIter = types.listIterator();
            while (typesIter.hasNext() ) {
                final String type = typesIter.next().toString();
                // See if it is in the valid list ...
                boolean valid = false;
                final Iterator validTypesIter = validTypes.iterator();
                while( validTypesIter.hasNext() ) {
                    final String validType = validTypesIter.next().toString();
                    if ( validType.equalsIgnoreCase(type) ) {
                        typesIter.set(validType);   // place the connection's string in the table type list (matches case)
                        valid = true;
                        break;
                    }
                }
                // Make sure a valid type was found ...
                if ( !valid ) {
                    final String msg = DQPToolsPlugin.UTIL.getString("JdbcImporter.invalidTableType",
                                                          JdbcPackage.eINSTANCE.getJdbcImportSettings_IncludedTableTypes().getName(),
                                                          type,validTypes);
                    // One unknown table type aborts the whole import, and the message lists the
                    // valid types.
                    throw new IllegalArgumentException(msg);
                }
            }
        }

        final Includes includes = this.db.getIncludes();
        includes.setApproximateIndexes(settings.isIncludeApproximateIndexes());
        includes.setIncludeForeignKeys(settings.isIncludeForeignKeys());
        includes.setIncludeIndexes(settings.isIncludeIndexes());
        includes.setIncludeProcedures(settings.isIncludeProcedures());
        includes.setUniqueIndexesOnly(settings.isIncludeUniqueIndexes());
        // With no types requested, the defaults are also written back into the settings, so they
        // persist on the source for later imports.
        if ( types.isEmpty() ) {
            // Use the default types
            settings.getIncludedTableTypes().addAll(dfltTypes);
            includes.setIncludedTableTypes((String[])dfltTypes.toArray(new String[dfltTypes.size()]));
        } else {
            // Use the types in the options
            includes.setIncludedTableTypes((String[])types.toArray(new String[types.size()]));
        }
        // The visitor applies the settings' selections to the whole node tree.
        db.accept(new ImportSettingsSelectionVisitor(settings),JdbcNodeImpl.DEPTH_INFINITE);

        // Find the processor ...
        final String procName = JdbcManager.get().getProcessor(this.src.getDriverClass());
        // Without a configured processor the generic relational processor is used; a configured
        // class must extend RelationalModelProcessorImpl or this cast fails.
        final RelationalModelProcessorImpl processor = (RelationalModelProcessorImpl)( procName == null ?
                                                                                       new RelationalModelProcessorImpl() :
                                                                                       Class.forName(procName).newInstance() );
        // The resource must belong to a resource set that is a Container, otherwise this cast
        // fails.
        final Container ctnr = (Container)resource.getResourceSet();
        final DatatypeManager typeMgr = ctnr.getDatatypeManager();
        processor.setTypeMapping(new RelationalTypeMappingImpl(typeMgr));
        processor.setDatatypeManager(typeMgr);
        // Nodes may be moved rather than copied because they were created during this import and
        // are not shared.
        processor.setMoveRatherThanCopyAdds(true);     // nodes can be moved, because they were created during the import

        // Remove from the resource any existing relational, annotation or diagram contents
        Object obj;
        // Existing relational, annotation and diagram contents are removed so the import rebuilds
        // the model; model annotations are kept but lose their model imports.
        for ( final Iterator iter = resource.getContents().iterator(); iter.hasNext(); ) {
            obj = iter.next();

            // Clear the model imports on all ModelAnnotations ...
            if ( obj instanceof ModelAnnotation ) {
                ((ModelAnnotation)obj).getModelImports().clear();
            } else if ( obj instanceof RelationalEntity ||
                        obj instanceof AnnotationContainer ||
                        obj instanceof DiagramContainer ) {
                iter.remove();
            }
        }

        // Execute the processor ...
        return processor.execute(resource,ctnr,this.db,settings,null);
    }
    
    private void setImportListOption(List list, Object value) {
        // The list is replaced, not appended to; a comma-separated value such as "TABLE,VIEW"
        // yields two entries, and empty tokens are dropped.
        list.clear();
        
        String token;
        final StringTokenizer iter = new StringTokenizer(value.toString(),",");
        while ( iter.hasMoreTokens() ) {
            token = iter.nextToken();
            list.add(token);
        }
    }
    
    /**
     * Sets the import options, using the entry/key to determine the JdbcImportSettings to be set.
     * The key must be the name of the feature of a JdbcImportSettings. Note that Map should be a 
     * {@link LinkedHashMap} if the order of the options is important (e.g., for dependencies).
     * @param settings the settings to set; may not be null
     * @param options a mapping of {@link EAttribute attribute} name to the object value; may not be null
     * @throws IllegalArgumentException if the options are null
     */
    public void setImportOptions( final JdbcImportSettings settings,
                                  final Map options ) {
        if ( options == null ) {
            throw new IllegalArgumentException("Options must not be null.");
        }
        final JdbcPackage pkg = JdbcPackage.eINSTANCE;
        // Keys are matched to feature names ignoring case; unknown keys are silently ignored.
        for ( final Iterator optionIter = options.entrySet().iterator(); optionIter.hasNext(); ) {
            final Map.Entry entry = (Map.Entry)optionIter.next();
            final String option = entry.getKey().toString().toLowerCase();
            final Object val = entry.getValue();
            if ( option.equals(pkg.getJdbcImportSettings_ConvertCaseInModel().getName().toLowerCase()) ) {
                // Enumerated options are rejected with the list of allowed values when the text
                // does not name a literal.
                final CaseConversion conv = CaseConversion.get(val.toString());
                verifyValue(conv,val,option,CaseConversion.VALUES);
                settings.setConvertCaseInModel(conv);
            } else if ( option.equals(pkg.getJdbcImportSettings_CreateCatalogsInModel().getName().toLowerCase()) ) {
                // Boolean.valueOf yields true only for "true" ignoring case; any other text
                // becomes false without an error.
                settings.setCreateCatalogsInModel(Boolean.valueOf(val.toString()));
            } else if ( option.equals(pkg.getJdbcImportSettings_CreateSchemasInModel().getName().toLowerCase()) ) {
                settings.setCreateSchemasInModel(Boolean.valueOf(val.toString()));
            } else if ( option.equals(pkg.getJdbcImportSettings_ExcludedObjectPaths().getName().toLowerCase()) ) {
                setImportListOption(settings.getExcludedObjectPaths(),val);
            } else if ( option.equals(pkg.getJdbcImportSettings_GenerateSourceNamesInModel().getName().toLowerCase()) ) {
                final SourceNames conv = SourceNames.get(val.toString());
                verifyValue(conv,val,option,SourceNames.VALUES);
                settings.setGenerateSourceNamesInModel(conv);
            } else if ( option.equals(pkg.getJdbcImportSettings_IncludeApproximateIndexes().getName().toLowerCase()) ) {
                settings.setIncludeApproximateIndexes(Boolean.valueOf(val.toString()));
            } else if ( option.equals(pkg.getJdbcImportSettings_IncludedTableTypes().getName().toLowerCase()) ) {
                setImportListOption(settings.getIncludedTableTypes(),val);
            } else if ( option.equals(pkg.getJdbcImportSettings_IncludeForeignKeys().getName().toLowerCase()) ) {
                settings.setIncludeForeignKeys(Boolean.valueOf(val.toString()));
            } else if ( option.equals(pkg.getJdbcImportSettings_IncludeIndexes().getName().toLowerCase()) ) {
                settings.setIncludeIndexes(Boolean.valueOf(val.toString()));
            } else if ( option.equals(pkg.getJdbcImportSettings_IncludeProcedures().getName().toLowerCase()) ) {
                settings.setIncludeProcedures(Boolean.valueOf(val.toString()));
            } else if ( option.equals(pkg.getJdbcImportSettings_IncludeUniqueIndexes().getName().toLowerCase()) ) {
                settings.setIncludeUniqueIndexes(Boolean.valueOf(val.toString()));
            }
        }
    }

    //============================================================================================================================
    // Helper Methods
    
    private void verifyConnected() {
        // db is set by connect and cleared by close, so this marks whether a connection is held.
        if ( this.db == null ) {
            throw new IllegalStateException("The importer must first be connected to a JDBC source.");
        }
    }

    private void verifyValue( final Object convertedValue,
                              final Object originalValue,
                              final Object option,
                              final Collection validValues ) {
        // A null conversion means the supplied text named no valid literal.
        if ( convertedValue == null ) {
            throw new IllegalArgumentException("The value for the \""+option+"\" option is \""+originalValue+
                                           "\".  It must be one of the following: "+ validValues);
        }
    }

}
