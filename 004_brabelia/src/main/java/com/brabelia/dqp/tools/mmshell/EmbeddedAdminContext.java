package com.brabelia.dqp.tools.mmshell;

import com.brabelia.admin.api.core.Admin;
import com.brabelia.admin.api.objects.VDB;
import com.brabelia.dqp.tools.DQPToolsPlugin;
import com.brabelia.jdbc.api.Connection;
import com.brabelia.tools.toolshell.database.DatabaseConnectionContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * The EmbeddedAdminContext is a database connection context that also caches the admin API of its connection.
 */
public class EmbeddedAdminContext extends DatabaseConnectionContext {
    
    /** admin VDB name */
    private static final String ADMIN_VDB = "Admin"; //$NON-NLS-1$

    private Admin admin = null;
    
    /**
     * Returns the admin API of the current connection, obtaining it on first use.
     */
    public synchronized Admin getAdmin() throws Exception, ClassNotFoundException {
        if( admin == null ) {
            try {
                
                // Cast to Connection (BrabeLia extension)
          
                admin = ((Connection) getConnection()).getAdminAPI(); 
            } catch (SQLException e) {
                // SQLExceptions are wrapped with a localized message and keep the cause.
                throw new Exception(DQPToolsPlugin.UTIL.getString("EmbeddedAdminContext.error_admin_vdb"), e); //$NON-NLS-1$
            }
        }
        return admin;
    }

        
  /**
    * Returns a sorted List of the names of the deployed VDBs, excluding the admin VDB
    * @return List of VDB names
    * @throws Exception if the admin API or the VDBs cannot be obtained
    */
	public List getDeployedVDBs()throws Exception {
        TreeSet vdbNames = new TreeSet();
                
        Collection vdbs = getAdmin().getVDBs("*"); //$NON-NLS-1$
        for (Iterator vdbIter = vdbs.iterator(); vdbIter.hasNext();) {
            VDB vdb = (VDB) vdbIter.next();
            String vdbName = vdb.getName();
            // The admin VDB is excluded in any letter case.
            if(! vdbName.equalsIgnoreCase(ADMIN_VDB)){
                vdbNames.add(vdb.getName());
            }
        }

        List nameList = new ArrayList(vdbNames.size());
        for (Iterator nameIter=vdbNames.iterator(); nameIter.hasNext();) {
            String name = (String) nameIter.next();

            nameList.add(name);
        }
        
        return nameList;
	}
	

    /**
     * Return a string representation of the deployed vdb objects
     */
    public String getDeployedVDBsString() throws Exception {
		List vdbs = getDeployedVDBs();
        StringBuffer str = new StringBuffer();
		// An empty list gives an empty string, with no header.
		if( vdbs.size() > 0 ) {
			str.append(DQPToolsPlugin.UTIL.getString("VDBContext.known_vdbs")+"\n"); //$NON-NLS-1$ //$NON-NLS-2$
			for( int i=0; i<vdbs.size(); i++ ) {
				String name = (String)vdbs.get(i);
				str.append("\n  "+name); //$NON-NLS-1$
			}
		}
        return str.toString();
    }
    
    public void closeConnection() {
        super.closeConnection();
        // Clearing the cache makes the next getAdmin fetch the admin API from the new connection
        // rather than the closed one.
        this.admin = null;
    }

}
