package com.brabelia.dqp.tools.mmshell;

import com.brabelia.core.util.StringUtil;
import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.modeler.jdbc.JdbcFactory;
import com.brabelia.modeler.jdbc.JdbcImportSettings;
import com.brabelia.modeler.jdbc.JdbcPackage;
import com.brabelia.modeler.jdbc.JdbcSource;
import com.brabelia.modeler.jdbc.JdbcSourceProperty;
import com.brabelia.modeler.jdbc.relational.impl.RelationalModelProcessorImpl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * ImportJdbcSourceCommand is for MMShell, and it's used for importing model using JDBC Importer.
 */
class ImportJdbcSourceCommand {

    /**
     * The option keys come from the resource bundle, so the accepted names follow the bundle
     * strings.
     */
    static final String PATH_KEY = DQPToolsPlugin.UTIL.getString("ImportJdbcSourceCommand.path"); //$NON-NLS-1$
    static final String EXCLUDE_PATH_KEY = DQPToolsPlugin.UTIL.getString("ImportJdbcSourceCommand.excludepath"); //$NON-NLS-1$

    private MMShell shell;
    private Properties properties;

    /**
     * The importer's options plus the path and exclude path. arePropertiesValid uses the keys of
     * this map as the accepted option names.
     */
    public static Map getOptions() {
        Map options = JdbcImporter.getImportOptions();
        options.put(PATH_KEY, DQPToolsPlugin.UTIL.getString("ImportJdbcSourceCommand.description." + PATH_KEY)); //$NON-NLS-1$
        options.put(EXCLUDE_PATH_KEY, DQPToolsPlugin.UTIL.getString("ImportJdbcSourceCommand.description." + EXCLUDE_PATH_KEY)); //$NON-NLS-1$
        return options;
    }

    /**
     * Construct an instance of ImportJdbcSourceCommand.
     * @param properties the properties for import
     * @param shell the MMShell instance
     */
    ImportJdbcSourceCommand( final Properties properties,
                             final MMShell shell ) {
        this.properties = properties;
        this.shell = shell;
    }

    /**
     * Keys are compared with the option names ignoring case. Null or empty properties pass. The
     * error is printed before false is returned.
     */
    protected boolean arePropertiesValid() {
        if (properties == null || properties.isEmpty()) {
            // always consider the case of null or empty properties as valid
            return true;
        }
        Map options = getOptions();
        Set validOptions = new HashSet();
        Iterator iter = options.entrySet().iterator();
        while (iter.hasNext()) {
            String option = (String)((Map.Entry)iter.next()).getKey();
            validOptions.add(option.toLowerCase());
        }

        iter = properties.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            String key = (String)entry.getKey();
            if (!validOptions.contains(key.toLowerCase())) {
                shell.printlnError(DQPToolsPlugin.UTIL.getString("ImportJdbcSourceCommand.invalidOption", key, //$NON-NLS-1$
                                                                         getValidOptionList(options.keySet())));
                return false;
            }

            // simple test to detect comma separated pairs
            String value = (String)entry.getValue();
            // Catches a value such as "A,k=B" where k is a valid option name, meaning a second
            // option was typed inside this value. Only the text between the first comma and the
            // next '=' is tested. A comma with no later '=' passes.
            int commaIndex = value.indexOf(',');
            if (commaIndex >= 0) {
                int equalIndex = value.indexOf('=', commaIndex + 1);
                if (equalIndex >= 0) {
                    String secondKey = value.substring(commaIndex + 1, equalIndex).toLowerCase();
                    if (validOptions.contains(secondKey)) {
                        shell.printlnError(DQPToolsPlugin.UTIL.getString("ImportJdbcSourceCommand.comma_separated_prop_vals")); //$NON-NLS-1$
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Joins the names with ", ". A line break replaces the space once the running length plus the
     * next name exceeds 75. Each name counts its length plus 2 for the separator.
     */
    private String getValidOptionList(Set options) {
        StringBuffer optionString = new StringBuffer();
        int lineLength = 0;
        Iterator optionIter = options.iterator();
        while (optionIter.hasNext()) {
        	String option = (String) optionIter.next();
	        if (optionString.length() > 0) {
	            optionString.append(","); //$NON-NLS-1$
                // For example, at length 70 a name of 8 characters gives 78 > 75, so it goes on a
                // new line and the count restarts at 0.
                if ( (lineLength + option.length()) > 75) {
                    optionString.append(StringUtil.LINE_SEPARATOR);
                    lineLength = 0;
                } else {
    	            optionString.append(" "); //$NON-NLS-1$
                }
	        }
            lineLength += (option.length() + 2);
        	optionString.append(option);
        }
        return optionString.toString();
    }

    /**
     * Import the data from the JDBC source found in the specified resource, reading
     * from the JDBC source bound to the specified VDB binding name.
     * @param vdbBindName the name of the binding in the VDB
     * @param modelResource the model for imported schemas
     * @param context the VDB context
     * @return true on success, false on error
     */
    public final boolean execute( final String vdbBindName,
                                  final Resource modelResource,
                                  final VDBContext context ) throws Exception {
        // Check the properties ...
        if (!arePropertiesValid()) {
            return false; // already printed the error message
        }

        JdbcSource src = null;
        // Only the first top-level JdbcSource in the resource is used.
        Iterator iter = modelResource.getContents().iterator();
        while (iter.hasNext()){
            Object obj = iter.next();
            if (obj instanceof JdbcSource) {
                src = (JdbcSource)obj;
                break;
            }
        }        

        if (src == null) {
            shell.printlnError(DQPToolsPlugin.UTIL.getString("noConnectionInfo", vdbBindName)); //$NON-NLS-1$
            return false;
        }


        JdbcManager.create(context.getConfigDirectory(), context.getContainer());

        if (!execute(vdbBindName, modelResource, context, src)) {
            return false;
        }
        return true;
    }

    /**
     * Import the data from the given JDBC source into the specified resource, reading
     * from the JDBC source bound to the specified VDB binding name.
     * @param vdbBindName the name of the binding in the VDB
     * @param modelResource the model for imported schemas
     * @param context the VDB context
     * @param source JdbcSource to import the metadata from
     * @return true on success, false on error
     */
    protected boolean execute( final String vdbBindName,
                               final Resource modelResource,
                               final VDBContext context,
                               final JdbcSource source ) throws Exception {
        JdbcImporter importer = new JdbcImporter();
        try {
            // The password is taken from the VDB binding, not from the source model.
            Connection conn = importer.connect(source, context.getBindingProperty(vdbBindName, JdbcManager.PWD));

            // Replace all variables in the properties. There are two properties
            // supported to be replaced all variables, one is the PATH and the other
            // is the EXCLUDEDPATH.
            Properties connProps = buildVariableProperties(conn.getMetaData());

            List props = source.getProperties();
            JdbcSourceProperty prop = null;
            String oldPath = null;
            // replace all properties with variables info them if they are available.
            String path = replaceVariables(getOption(PATH_KEY), connProps);
            String excludepath = replaceVariables(getOption(EXCLUDE_PATH_KEY), connProps);
            // Only the exclude path is written back into the options given to the importer, under
            // the settings' feature name. The include path goes to importModel directly. A null
            // result excludes nothing.
            if (excludepath != null) {
                properties.setProperty(JdbcPackage.eINSTANCE.getJdbcImportSettings_ExcludedObjectPaths().getName(), excludepath);
            }

            // Obtain the default import settings and make sure all of the excluded paths are cleared ...
            JdbcImportSettings settings = importer.getImportSettings();
            // Cleared before setImportOptions so the exclusion list starts empty for this import.
            settings.getExcludedObjectPaths().clear();

            // Now see if the properties specify some settings that we should use ...
            importer.setImportOptions(settings, properties);

            for (Iterator iter = props.iterator(); iter.hasNext();) {
                prop = (JdbcSourceProperty) iter.next();
                if (PATH_KEY.equals(prop.getName())) {
                    oldPath = prop.getValue();
                    break;
                }
            }

            // The loop leaves prop on the last entry it examined, so prop is reset when no PATH
            // property exists. When an earlier path exists, the new one is appended, e.g. "A" and
            // "B" give "A,B".
            if (oldPath == null) {
                prop = null;
            } else {
                if (path != null){
                    path = oldPath + ',' + path;
                }
            }

            IStatus status = importer.importModel(path, modelResource);
            // The path is recorded only after a successful import, so a failed import leaves the
            // stored PATH unchanged.
            if (status.isOK()) {
                if (path != null){
                    if (prop == null) {
                        prop = JdbcFactory.eINSTANCE.createJdbcSourceProperty();
                        prop.setName(PATH_KEY);
                    }
                    prop.setValue(path);
                    props.add(prop);
                }
            } else {
                int code = status.getCode();
                // no source objects were selected for import
                if (code == RelationalModelProcessorImpl.NOTHING_SELECTED) {
                    shell.printlnError(DQPToolsPlugin.UTIL.getString("ImportJdbcSourceCommand.noSourceObjectsSelected", //$NON-NLS-1$
                                                                             vdbBindName));
                    return false;
                }
                context.printStatus(status);
                return false;
            }
        } finally {
            try {
                importer.close();
            } catch (SQLException err) {
                // print the stack trace, but it's non-fatal
                shell.printlnException(err);
            }
        }

        return true;
    }

    /**
     * The value of the named option, its name matched ignoring case as arePropertiesValid accepts
     * it; null when the option is not given.
     */
    private String getOption( final String name ) {
        for (Iterator iter = properties.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry)iter.next();
            if (name.equalsIgnoreCase((String)entry.getKey())) {
                return (String)entry.getValue();
            }
        }
        return null;
    }

    static String extractUserName( DatabaseMetaData md ) throws Exception {
        return md.getUserName();
    }

    /**
     * Returns the first catalog whose name occurs anywhere in the URL, ignoring case, or null when
     * none does. The result set is always closed.
     */
    static String extractCatalogName( DatabaseMetaData md ) throws Exception {
        String url = md.getURL().toLowerCase();
        ResultSet rs = md.getCatalogs();
        try {
            while (rs.next()) {
                String catalog = rs.getString(1);
                if (url.indexOf(catalog.toLowerCase()) != -1) {
                    return catalog;
                }
            }
        } finally {
            rs.close();
        }

        return null;
    }

    /**
     * Builds the ${catalog} and ${user} substitutions. A null value is left out, so a path using
     * that variable later resolves to null.
     */
    static Properties buildVariableProperties( DatabaseMetaData md ) throws Exception {
        String currentCatalog = extractCatalogName(md);
        String userName = extractUserName(md);

        Properties prop = new Properties();
        if (currentCatalog != null){
            prop.put("${catalog}", currentCatalog); //$NON-NLS-1$
        }
        if (userName != null){
            prop.put("${user}", userName); //$NON-NLS-1$
        }
        return prop;
    }

    /**
     * Returns null for null input or when any "${" remains after substitution. Strings without
     * "${" skip substitution. Every "*" then becomes ".*", e.g. "S/T*" becomes "S/T.*".
     */
    private static String replaceVariables( String str,
                                            Properties props ) {
        if (str != null) {
            if (str.indexOf("${") != -1) { //$NON-NLS-1$
                Iterator i = props.keySet().iterator();
                String key;
                while (i.hasNext()) {
                    key = (String)i.next();
                    str = StringUtil.replaceAll(str, key, props.getProperty(key));
                }

                // verify that the $ does not still exist, if so we return null.
                if (str.indexOf("${") != -1) { //$NON-NLS-1$
                    return null;
                }
            }
            // convert the wildcard "*" to the regular expression ".*" for matching
            return StringUtil.replaceAll(str, "*", ".*"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return str;
    }
}
