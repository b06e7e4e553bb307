/*
 * Resolves metamodel, metaclass and feature URIs to numeric database IDs and manages a shred queue
 * table. A URI is first looked up in an in-memory map, then in its dictionary table, and only then
 * given a new generated ID that is inserted as a row. Feature lookups resolve their owning
 * metamodel and metaclass first, and metaclass lookups resolve their metamodel first, so one
 * lookup can insert rows in several tables through the other getters. Transaction and queue IDs
 * come from DBIDGenerator, keyed by context. The queue methods check a flag set by
 * isShreddingQueueAvailable, and while it is false they write nothing and return false, empty, or
 * null.
 */
package com.brabelia.metamodels.db.model.processing.helper;

import com.brabelia.common.id.dbid.DBIDGenerator;
import com.brabelia.common.id.dbid.DBIDGeneratorException;
import com.brabelia.core.util.DateUtil;
import com.brabelia.metamodels.db.core.URIHelper;
import com.brabelia.metamodels.db.core.jdbc.JDBCTranslator;
import com.brabelia.metamodels.db.model.DBModelPlugin;
import com.brabelia.metamodels.db.model.component.ShredderRequestKey;
import com.brabelia.metamodels.db.model.exception.IDException;
import com.brabelia.metamodels.db.model.exception.ResourceException;
import com.brabelia.metamodels.db.model.pool.ConnectionPool;
import com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

/**
 * The three URI maps are read without a lock and written only while holding that map's own
 * monitor. A feature lookup can take the feature, metaclass and metamodel monitors in that order.
 */
public class DBIDHelper implements IDHelper {

	private final ConnectionPool pool;

	/**
	 * Context keys passed to DBIDGenerator.getID through getNextDBID, one for each kind of ID this
	 * class hands out.
	 */
	private static final String METACLASS_FEATURE_ID_CONTEXT = "DTFtreID"; //$NON-NLS-1$
	private static final String TRANSACTIONS_ID_CONTEXT = "DTTxnID"; //$NON-NLS-1$
	private static final String METACLASS_ID_CONTEXT = "DTMtaclsID"; //$NON-NLS-1$
	private static final String METAMODEL_ID_CONTEXT = "DTMtamdlID"; //$NON-NLS-1$
	private static final String SHREDQUEUE_ID_CONTEXT = "SHREDQUEUEID"; //$NON-NLS-1$


	/**
	 * URI to Long ID caches, filled only after the row is found or inserted and committed. No
	 * shown code removes entries, so an ID stays cached for the life of this helper.
	 */
	private final Map featureURIToFeatureID;
	private final Map metaclassURIToMetaclassID;
	private final Map metamodelURIToMetamodelID;
    /**
     * Stays false until isShreddingQueueAvailable finds the queue table, so a new helper has the
     * queue disabled.
     */
    private boolean useShredQueue = false;

	/**
	 * Rejects a null pool at once, because every database call borrows from it. The caches start
	 * empty, so the first lookup of each URI goes to the database.
	 */
	public DBIDHelper(ConnectionPool pool) {
		if (pool == null)
			throw new IllegalArgumentException(DBModelPlugin.Util.getString("DBIDHelper.Connection_parameter_was_null")); //$NON-NLS-1$
		this.pool = pool;
		this.featureURIToFeatureID = new HashMap();
		this.metaclassURIToMetaclassID = new HashMap();
		this.metamodelURIToMetamodelID = new HashMap();
	}

	/**
	 * Double-checked lookup: an unlocked map read serves cached IDs, and the second read under the
	 * lock stops two threads from inserting the same feature. A missing row is signalled by a
	 * negative ID from the database query, which triggers a fresh ID and an insert.
	 */
	public long getMetaClassFeatureID(String metaclassFeatureURI, String username) throws IDException {

		long id = -1;
		Long longID = (Long)this.featureURIToFeatureID.get(metaclassFeatureURI);
		if (longID == null) {
			synchronized (this.featureURIToFeatureID) {
				longID = (Long)this.featureURIToFeatureID.get(metaclassFeatureURI);
				if (longID == null) {
					// Borrowed before the try, so if the pool fails there is no connection to roll
					// back or return.
					Connection connection = getConnection(username);
					try {
						// Turns off auto-commit so the lookup and any insert on this connection
						// commit or roll back together.
						connection.setAutoCommit(false);
						id = getFeatureDBIDFromDatabase(metaclassFeatureURI, connection);
						if (id < 0) {
							id = getNextDBID(METACLASS_FEATURE_ID_CONTEXT);
							longID = new Long(id);
							// loadFeatureURI resolves parent IDs through getMetamodelID and
							// getMetaClassTypeID, which use their own connections and commit on
							// their own. Parent rows can therefore stay committed even if this
							// feature insert is rolled back.
							loadFeatureURI(metaclassFeatureURI, id, connection, username);
						}

						// Commit the all inserts done to the DD_FTRE table.
						connection.commit();
					} catch (SQLException e) {

						// Roll back all changes made to the DD_FTRE table.
						try {
							connection.rollback();
						} catch (SQLException sqle) {
						}
						throw new IDException(e, DBModelPlugin.Util.getString("DBIDHelper.Error_getting_id",new Object[]{metaclassFeatureURI})); //$NON-NLS-1$
					} finally {
						returnConnection(connection);
					}
					// Cached only after commit, so a failed call leaves no entry and the next call
					// retries from the database.
					this.featureURIToFeatureID.put(metaclassFeatureURI, new Long(id));
				} else {
					id = longID.longValue();
				}
			}
		} else {
			id = longID.longValue();
		}
		return id;
	}

	/**
	 * Builds the metaclass URI from the metamodel URI and class name, then uses the cached URI
	 * lookup.
	 */
	public long getMetaClassTypeID(String metamodelURI, String metaClassName, String username) throws IDException {

		String metaclassURI = URIHelper.getMetaClassURI(metamodelURI, metaClassName);
		return getMetaClassTypeID(metaclassURI, username);
	}

	/**
	 * Resolves each URI in list order, so the result lines up by position with the input: [a, b]
	 * gives [idA, idB]. If one URI fails, the IDs already resolved stay cached and the exception
	 * ends the loop.
	 */
	public synchronized List getMetaModelIDs(List metaModelURIList, String username) throws IDException {

		List metamodelIDs = new ArrayList();
		for (Iterator iter = metaModelURIList.iterator(); iter.hasNext();) {
			String element = (String)iter.next();
			metamodelIDs.add(new Long(getMetamodelID(element, username)));
		}
		return metamodelIDs;
	}

	/**
	 * Same cache, lock and database pattern as the feature lookup, but loadMetamodelURI draws the
	 * new ID itself and returns it.
	 */
	public long getMetamodelID(String metamodelURI, String username) throws IDException {

		long id = -1;
		Long longID = (Long)this.metamodelURIToMetamodelID.get(metamodelURI);
		if (longID == null) {
			synchronized (this.metamodelURIToMetamodelID) {
				longID = (Long)this.metamodelURIToMetamodelID.get(metamodelURI);
				if (longID == null) {
					Connection connection = getConnection(username);
					try {
						connection.setAutoCommit(false);
						id = getMetamodelDBIDFromDatabase(metamodelURI, connection);
						// Only the exact value -1 from getMetamodelDBIDFromDatabase counts as not
						// found here.
						if (id == -1) {
							id = loadMetamodelURI(metamodelURI, connection);
						}

						// Commit all of the inserts done to the
						// DD_MTAMDLS table before.
						connection.commit();
					} catch (SQLException e) {

						// Rollback all inserts done to the DD_MTAMDLS table.
						try {
							connection.rollback();
						} catch (SQLException sqle) {
						}
						throw new IDException(e, DBModelPlugin.Util.getString("DBIDHelper.Error_getting_id", new Object[]{metamodelURI})); //$NON-NLS-1$
					} finally {
						returnConnection(connection);
					}
					this.metamodelURIToMetamodelID.put(metamodelURI, new Long(id));
				} else {
					id = longID.longValue();
				}
			}
		} else {
			id = longID.longValue();
		}
		return id;
	}

	/**
	 * Same double-checked pattern, with the cached value held as Object and cast to Long when
	 * read.
	 */
	public long getMetaClassTypeID(String metaclassURI, String username) throws IDException {

		long id = -1;
		Object objectID = this.metaclassURIToMetaclassID.get(metaclassURI);
		if (objectID == null) {
			synchronized (this.metaclassURIToMetaclassID) {
				objectID = this.metaclassURIToMetaclassID.get(metaclassURI);
				if (objectID == null) {
					Connection connection = getConnection(username);
					try {
						connection.setAutoCommit(false);
						id = getMetaclassDBIDFromDatabase(metaclassURI, connection);
						if (id == -1) {
							id = getNextDBID(METACLASS_ID_CONTEXT);
							// loadMetaclassURI calls getMetamodelID while this connection still
							// holds uncommitted work, so the metamodel row is committed on a
							// separate connection first.
							loadMetaclassURI(metaclassURI, id, connection, username);
						}

						// Commit the all inserts done to the DD_MTACLS table.
						connection.commit();
					} catch (SQLException e) {

						// Rollback all inserts to the DD_MTACLS table.
						try {
							connection.rollback();
						} catch (SQLException sqle) {
						}
						throw new IDException(e, DBModelPlugin.Util.getString("DBIDHelper.Error_getting_id", new Object[]{metaclassURI})); //$NON-NLS-1$
					} finally {
						returnConnection(connection);
					}
					this.metaclassURIToMetaclassID.put(metaclassURI, new Long(id));
				} else {
					Long longID = (Long)objectID;
					id = longID.longValue();
				}
			}
		} else {
			Long longID = (Long)objectID;
			id = longID.longValue();
		}
		return id;
	}

	/**
	 * Only draws the next number from the transactions context. No row is written until
	 * createTransaction is called with it.
	 */
	public long getTransactionID() throws IDException {
		return getNextDBID(TRANSACTIONS_ID_CONTEXT);
	}

	/**
	 * Inserts one transaction row and commits it on its own connection. The placeholders are 1
	 * transaction ID, 2 user, 3 submit time, 4 a null VARCHAR, 5 action name and 6 a null
	 * SMALLINT. Parameters are bound by position, so the order of the set calls does not matter.
	 */
	public void createTransaction(String userName, String actionName, long timeSubmitted, long txnID) throws IDException {
		Connection connection = getConnection(userName);
		PreparedStatement statement = null;
		try {
			connection.setAutoCommit(false);
			statement = connection.prepareStatement(JDBCTranslator.INSERT_TRANS_TABLE);

			statement.setLong(1, txnID);
			statement.setString(5, actionName);
			statement.setString(2, userName);
			// The submit time is stored as the string DateUtil produces, not as a numeric value.
			statement.setString(3, DateUtil.getDateAsString(timeSubmitted));
			statement.setNull(4, Types.VARCHAR);
			statement.setNull(6, Types.SMALLINT);

			statement.execute();
			connection.commit();

		} catch (SQLException e) {

			try {
				connection.rollback();
			} catch (SQLException sqle) {
			}
			throw new IDException(e, DBModelPlugin.Util.getString("DBIDHelper.Unable_to_load_a_new_Transaction_ID_into_the_database_1")); //$NON-NLS-1$

		} finally {
			closeStatement(statement);
			returnConnection(connection);
		}
	}

	/**
	 * Draws the ID before inserting, so a failed insert still uses up an ID. Placeholders are 1
	 * ID, 2 URI and 3 display name. On failure it rolls back the caller's connection itself, logs
	 * the error, and throws IDException.
	 */
	protected long loadMetamodelURI(String metamodelURI, Connection connection) throws IDException {

		long id = getNextDBID(METAMODEL_ID_CONTEXT);
		String displayName = URIHelper.getMetamodelDisplayName(metamodelURI);
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(JDBCTranslator.INSERT_METAMODELS_TABLE);

			statement.setString(3, displayName);
			statement.setString(2, metamodelURI);
			statement.setLong(1, id);

			statement.execute();
		} catch (SQLException e) {

			try {
				connection.rollback();
			} catch (SQLException sqle) {
			}
			Object[] params = new Object[]{metamodelURI};
			String errorMessage = DBModelPlugin.Util.getString("DBIDHelper.Unable_to_insert_a_metamodel_with_URI__{0}_into_the_metamodels_table._1", params); //$NON-NLS-1$
			DBModelPlugin.Util.log(IStatus.ERROR, e, errorMessage);
			throw new IDException(e, errorMessage);
		} finally {
			closeStatement(statement);
		}

		return id;
	}

	/**
	 * Resolves the parent metamodel ID first, which may insert and commit a metamodel row.
	 * Placeholders are 1 ID, 2 URI, 3 metamodel ID and 4 display name. On failure it logs and
	 * throws IDException without touching the connection's transaction.
	 */
	protected void loadMetaclassURI(String metaclassURI, long id, Connection connection, String username) throws IDException {

		String metamodelURI = URIHelper.getMetamodelURIFromMetaclassURI(metaclassURI);
		long metamodelID = getMetamodelID(metamodelURI, username);
		PreparedStatement statement = null;
		String metaclassDisplayName = URIHelper.getMetaclassDisplayName(metaclassURI);
		try {
			statement = connection.prepareStatement(JDBCTranslator.INSERT_METACLASS_TABLE);
			statement.setLong(1, id);
			statement.setString(4, metaclassDisplayName);
			statement.setString(2, metaclassURI);
			statement.setLong(3, metamodelID);
			statement.execute();
		} catch (SQLException e) {
			Object[] params = new Object[]{metaclassURI};
			String errorMessage = DBModelPlugin.Util.getString("DBIDHelper.Unable_to_load_the_metaclassURI__{0}_into_the_DTMS._2", params); //$NON-NLS-1$
			DBModelPlugin.Util.log(IStatus.ERROR, e, errorMessage);
			throw new IDException(e, errorMessage);
		} finally {
			closeStatement(statement);
		}
	}

	/**
	 * Both parent IDs are resolved before the insert, each possibly inserting its own row.
	 * Placeholders are 1 feature ID, 2 URI, 3 metaclass ID and 4 metamodel ID.
	 */
	protected void loadFeatureURI(String featureURI, long dbID, Connection connection, String username) throws IDException {

		String metamodelURI = URIHelper.getMetamodelURIFromFeatureURI(featureURI);
		long metamodelID = getMetamodelID(metamodelURI, username);
		String metaclassURI = URIHelper.getMetaclassURIFromFeatureURI(featureURI);
		long metaclassTypeID = getMetaClassTypeID(metaclassURI, username);
		PreparedStatement statement = null;
		try {
			statement = connection.prepareStatement(JDBCTranslator.INSERT_FEATURES_TABLE);

			statement.setLong(1, dbID);
			statement.setString(2, featureURI);
			statement.setLong(3, metaclassTypeID);
			statement.setLong(4, metamodelID);

			statement.execute();
		} catch (SQLException e) {
			Object[] params = new Object[]{featureURI};
			String errorMessage = DBModelPlugin.Util.getString("DBIDHelper.Unable_to_load_the_featureURI__{0}_into_the_DTMS_DD_FTRE_table._3", params); //$NON-NLS-1$
			DBModelPlugin.Util.log(IStatus.ERROR, e, errorMessage);
			throw new IDException(e, errorMessage);
		} finally {
			closeStatement(statement);
		}
	}

	/**
	 * Wraps generator failures in IDException so callers deal with one exception type for any
	 * context.
	 */
	public long getNextDBID(String context) throws IDException {
		try {
			return DBIDGenerator.getID(context);
		} catch (DBIDGeneratorException e) {
			throw new IDException(e, DBModelPlugin.Util.getString("DBIDHelper.DBIDGenerator_failed_to_initialize")); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the first column of the first matching row, or -1 when no row matches. It uses the
	 * caller's connection and leaves commit and rollback to the caller.
	 */
	public long getFeatureDBIDFromDatabase(String metaclassFeatureURI, Connection connection) throws SQLException {

		long id = -1;
		PreparedStatement statement = null;
		ResultSet set = null;
		try {
			statement = connection.prepareStatement(JDBCTranslator.SELECT_FROM_DD_FTRE_FOR_FTRE_URI);
			statement.setString(1, metaclassFeatureURI);
			statement.execute();
			set = statement.getResultSet();
			if (set.next()) {
				id = set.getLong(1);
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (set != null) {
				set.close();
			}
			closeStatement(statement);
		}
		return id;
	}

	/**
	 * Selects by metaclass URI and returns the first column of the first row, or -1 when none
	 * matches.
	 */
	public long getMetaclassDBIDFromDatabase(String metaclassURI, Connection connection) throws SQLException {

		long id = -1;
		PreparedStatement statement = null;
		ResultSet set = null;
		try {
			statement = connection.prepareStatement(JDBCTranslator.SELECT_FROM_MTACLS_FOR_MTCLS_ID);
			statement.setString(1, metaclassURI);
			statement.execute();
			set = statement.getResultSet();
			if (set.next()) {
				id = set.getLong(1);
			}
		} finally {
			if (set != null) {
				set.close();
			}
			closeStatement(statement);
		}
		return id;
	}

	/**
	 * Selects by metamodel URI and returns the first column of the first row, or -1 when none
	 * matches. The getMetamodelID check depends on that sentinel.
	 */
	public long getMetamodelDBIDFromDatabase(String metamodelURI, Connection connection) throws SQLException {

		long id = -1;
		PreparedStatement statement = null;
		ResultSet set = null;
		try {
			statement = connection.prepareStatement(JDBCTranslator.SELECT_FROM_MTAMDL_FOR_MTAMDL_ID);
			statement.setString(1, metamodelURI);
			statement.execute();
			set = statement.getResultSet();
			if (set.next()) {
				id = set.getLong(1);
			}
		} finally {
			if (set != null) {
				set.close();
			}
			closeStatement(statement);
		}
		return id;
	}

	/**
	 * Closes the specified statement.
	 * 
	 * @param statement
	 */
	private void closeStatement(Statement statement) {
		// Accepts null and only logs close failures, so cleanup in a finally block never replaces
		// the exception already being thrown.
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e2) {
				DBModelPlugin.Util.log(IStatus.WARNING, e2, DBModelPlugin.Util.getString("DBIDHelper.Unable_to_close_the_statement_in_the_DBIDHelper_class._4")); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Adds a model to be indexed in the Shredding Queue.
	 * 
	 */
	public ShredderRequestKey addToShreddingQueue(IndexingServiceModelActionRequest requestMsg, String userName) throws IDException {
		// Draws a queue ID and a transaction ID even when the queue is disabled. In that case
		// isModelAlreadyQueued returns false, so the key is marked to shred now and nothing is
		// inserted. When enabled and the UUID is already queued, shredNow is false and the new row
		// is still inserted behind the existing one.
		long queueid = getNextQueueID();
		long transactionID = getTransactionID();
		ShredderRequestKey key = ShredderRequestKey.createKey(requestMsg, queueid, transactionID);
        boolean doesExist = isModelAlreadyQueued(key.getUUID(), userName);
        key.setShredNow(!doesExist);  // we will shred now if models does not already exists
        if (this.useShredQueue) {
            addModelToQueue(userName, key);
        }
        return key;
	}

	/**
	 * Draws from the queue context, separate from the transaction context.
	 */
	private long getNextQueueID() throws IDException {
		return getNextDBID(SHREDQUEUE_ID_CONTEXT);
	}


    /**
     * Puts an existing key back into the Shredding Queue.
     * 
     */
    public ShredderRequestKey addModelToReQueue(String userName, ShredderRequestKey key) throws IDException {
        // Keeps the key's existing queue and transaction IDs, and draws no new ones, before
        // recomputing shredNow and reinserting.
        boolean doesExist = isModelAlreadyQueued(key.getUUID(), userName);
        key.setShredNow(!doesExist);  // we will shred now if models does not already exists
        if (this.useShredQueue) {
            addModelToQueue(userName, key);
        }
        return key;
    }

    /**
     * Binds 11 placeholders from the key, with the user name taken from the argument rather than
     * from the key. The insert time is the current date as a DateUtil string.
     */
    private ShredderRequestKey addModelToQueue(String userName, ShredderRequestKey key) throws IDException {
        PreparedStatement statement = null;
        Connection connection = null;
        try {
            connection = getConnection(userName);
            statement = connection.prepareStatement(JDBCTranslator.INSERT_SHREDQUEUE_TABLE);
            statement.setLong(1, key.getQueueID());
            statement.setLong(2, key.getUUID1());
            statement.setLong(3, key.getUUID2());
            statement.setString(4, key.getUUID());
            statement.setString(5, key.getModelName());
            statement.setString(6, key.getVersion());
            statement.setString(7, key.getPath());
            statement.setInt(8, key.getAction());
            statement.setLong(9, key.getTransactionID());
            statement.setString(10, userName);  //this is the actual userName
            statement.setString(11, DateUtil.getCurrentDateAsString());
            statement.execute();
            connection.commit();
        } catch (SQLException e) {
            try {
            	connection.rollback();
            } catch (SQLException sqle) {
            }
            throw new IDException(e);
        } finally {
            closeStatement(statement);
            returnConnection(connection);
        }

        return key;
    }
	/**
	 * Returns false without touching the database while the queue is disabled. Otherwise it
	 * returns true when at least one row has this UUID.
	 */
	public boolean isModelAlreadyQueued(String uuidString, String userName) throws IDException {
		if (!this.useShredQueue) {
			return false;
		}
		Connection connection = getConnection(userName);
	    try {
	        int cnt = doesModelExistInQueue(uuidString, connection);
	        return (cnt > 0) ? true : false;
		} catch (SQLException e) {
			throw new IDException(e);
		} finally {
			returnConnection(connection); 
    	}
	}

    /**
     * Reads at most the first row, so the result is only 0 or 1, a presence flag rather than a
     * count.
     */
    private int doesModelExistInQueue(String uuidString, Connection connection) throws SQLException {
		if (!this.useShredQueue) {
			return 0;
		}
    	PreparedStatement statement = null;
        ResultSet set = null;
        int cnt = 0;
        try {
        	statement = connection.prepareStatement(JDBCTranslator.SELECT_FROM_SHREDQUEUE_BY_UUID);
            statement.setString(1, uuidString);
            statement.execute();
            set = statement.getResultSet();
            if (set.next()) {
            	++cnt;
            }
        } finally {
            if (set != null)
                set.close();
            closeStatement(statement);
        }
        return cnt;
	}

	/**
	 * Removes a model from the Shredding Queue.
	 */
	public void removeFromShreddingQueue(ShredderRequestKey key) throws IDException {
		if (!this.useShredQueue) {
			return;
		}
        PreparedStatement statement = null;
        Connection connection = null;
        try {
        	connection = getConnection(key.getUserName());
            statement = connection.prepareStatement("DELETE  FROM DD_SHREDQUEUE WHERE TXN_ID = ?"); //$NON-NLS-1$
            statement.setLong(1, key.getTransactionID());
            statement.executeUpdate();
            connection.commit();
        } catch (SQLException sq) {
            try {
            	connection.rollback();
            } catch (SQLException sqle) {
            }
            throw new IDException(sq);
        } finally {
            closeStatement(statement);
            returnConnection(connection);
        }
	}

	/**
	 * Selects with the key's UUID and builds a key from the first row only, reading columns 1 to 3
	 * and 5 to 10. It does not delete that row, and returns null when the queue is disabled or no
	 * row matches.
	 */
	public ShredderRequestKey getNextFromShreddingQueue(ShredderRequestKey key) throws IDException {
		if (!this.useShredQueue) {
			return null;
		}
		ShredderRequestKey newKey = null;
        PreparedStatement statement = null;
        ResultSet set = null;
        Connection connection = null;
        try {
        	connection = getConnection(key.getUserName());
            statement = connection.prepareStatement(JDBCTranslator.SELECTNEXT_FROM_SHREDQUEUE);
            statement.setString(1, key.getUUID());
            statement.execute();
            set = statement.getResultSet();
            if (set.next()) {
                long queueid = set.getLong(1);
                long uuid1 = set.getLong(2);
                long uuid2 = set.getLong(3);
                String modelName = set.getString(5);
                String version = set.getString(6);
                String path = set.getString(7);
                int action = set.getInt(8);
                long txnid = set.getLong(9);
                String userName = set.getString(10);
                newKey = ShredderRequestKey.createKey(queueid, uuid1, uuid2, modelName, version, path, txnid, userName, action);
                newKey.setShredNow(true);
            }
            connection.commit();
        } catch (SQLException sq) {
            throw new IDException(sq);
        } finally {
            if (set != null)
                try {
                    set.close();
                } catch (SQLException e) {
                }
            closeStatement(statement);
            returnConnection(connection);
        }
        return newKey;
	}


    /**
     * For every queued row it draws new transaction and queue IDs, rewrites the row with them, and
     * returns a key carrying the new IDs. A key is marked to shred now when MIN_QUEUE_ID is 0 or
     * the row's original queue ID is below it. For example, with queue ID 5 and MIN_QUEUE_ID 7 it
     * shreds now, but with queue ID 9 and MIN_QUEUE_ID 7 it waits.
     */
    public List getKeysToRequeue(String calluserName) throws IDException {
    	List keys = new ArrayList();
		if (!this.useShredQueue) {
			return keys;
		}
		ShredderRequestKey newKey = null;
        PreparedStatement statement = null;
        ResultSet set = null;
        Connection connection = null;
        try {
        	connection = getConnection(calluserName);
            statement = connection.prepareStatement(JDBCTranslator.SELECTALL_FROM_SHREDQUEUE);
            statement.execute();
            set = statement.getResultSet();
            while (set.next()) {
                long queueid = set.getLong(1);
                long uuid1 = set.getLong(2);
                long uuid2 = set.getLong(3);
                String modelName = set.getString(5);
                String version = set.getString(6);
                String path = set.getString(7);
                int action = set.getInt(8);
                // a queued action of 0 is requeued as action 2
                if (action == 0) action = 2;
                long txnid = getTransactionID();
                long newqueueid = getNextQueueID();
                // Runs on the same connection while the result set is still open, and commits each
                // row as it goes.
                updateKeyInQueue(queueid, newqueueid, txnid, connection);
                
                String userName = set.getString(10);
                // Read by column label, so the select must return a MIN_QUEUE_ID column. JDBC
                // getLong gives 0 for SQL NULL, which the test below treats as shred now.
                long minQueue = set.getLong("MIN_QUEUE_ID");
                newKey = ShredderRequestKey.createKey(newqueueid, uuid1, uuid2, modelName, version, path, txnid, userName, action);
                if (minQueue == 0 || queueid < minQueue) {
                    newKey.setShredNow(true);
                }
                keys.add(newKey);
            }
            connection.commit();
            
        } catch (SQLException sq) {
            throw new IDException(sq);
        } finally {
            if (set != null)
                try {
                    set.close();
                } catch (SQLException e) {
                }
            closeStatement(statement);
            returnConnection(connection);
        }
        return keys;
    }

    /**
     * Builds one key per row of the requeue query, reading columns 1, 2, 3, 5 and 7, each with new
     * queue and transaction IDs and the caller's user name. Every key is marked to shred now.
     * Nothing is written to the queue here.
     */
    public List getKeysToQueue(String userName) throws IDException {
    	List keys = new ArrayList();
        if (!this.useShredQueue) {
            return keys;
        }
        PreparedStatement statement = null;
        ResultSet set = null;
        Connection connection = null;
        try {
            connection = getConnection(userName);
            statement = connection.prepareStatement(JDBCTranslator.SELECT_MODELS_TO_REQUEUE);
            statement.execute();
            set = statement.getResultSet();
            while (set.next()) {
                long uuid1 = set.getLong(1);
                long uuid2 = set.getLong(2);
                String modelName = set.getString(3);
                String version = set.getString(5);
                int action = set.getInt(7);
                long queueID = getNextQueueID();
                long transactionID = getTransactionID();
                // requeue without path because it is not important when we load the model from the queue
                // it will combine the queue entry and the entry in the DD_MODELUUID table
                ShredderRequestKey newKey = ShredderRequestKey.createKey(queueID, uuid1, uuid2, modelName, version, "", transactionID, userName, action);  //$NON-NLS-1$
                newKey.setShredNow(true);
                keys.add(newKey);
            }
            connection.commit();

        } catch (SQLException sq) {
            throw new IDException(sq);
        } finally {
            if (set != null)
                try {
                    set.close();
                } catch (SQLException e) {
                }
            closeStatement(statement);
            returnConnection(connection);
        }
        return keys;
    }


	/**
	 * Resets the flag first, so any failure, including a missing table or no connection, leaves
	 * the queue disabled. Every other queue method depends on this flag, so this must run before
	 * queue use.
	 */
	public boolean isShreddingQueueAvailable(String userName) {

		this.useShredQueue = false;
		Connection connection = null;
		ResultSet set = null;
		try {
			connection = getConnection(userName);
			// Null catalog and schema patterns search every schema. The name is a pattern, so the
			// underscore matches any single character.
			set = connection.getMetaData().getTables(null, null, "DD_SHREDQUEUE", new String[] {"TABLE"});  //$NON-NLS-1$  //$NON-NLS-2$
			if (set.next())                                                                                          
			    this.useShredQueue = true;
		} catch (Throwable e) {
		} finally {
			if (set != null)
				try {
					set.close();
				} catch (SQLException e) {
				}
			returnConnection(connection);
		}
		return this.useShredQueue;
	}

    /**
     * Replaces the queue and transaction IDs of the row with the original queue ID. The
     * UpdateQueueIDs index constants must match the placeholder order in this SQL: set queue ID,
     * set transaction ID, then the where queue ID. It commits at once and logs the statement text
     * as a warning.
     */
    private void updateKeyInQueue(long origQueueID, long newQueueID, long newTxnID, Connection connection) throws SQLException {
        PreparedStatement statement = null;
		try {
            statement = connection.prepareStatement("UPDATE DD_SHREDQUEUE SET QUEUE_ID = ?, TXN_ID = ? WHERE QUEUE_ID = ?"); //$NON-NLS-1$
            statement.setLong(JDBCTranslator.UpdateQueueIDs.QUEUEID_SET_PARAM_INDEX, newQueueID);
            statement.setLong(JDBCTranslator.UpdateQueueIDs.TXN_ID_SET_PARAM_INDEX, newTxnID);
            statement.setLong(JDBCTranslator.UpdateQueueIDs.QUEUEID_WHERE_PARAM_INDEX, origQueueID);
            statement.executeUpdate();
            connection.commit();
            DBModelPlugin.Util.log(IStatus.WARNING, "UPDATE DD_SHREDQUEUE SET QUEUE_ID = ?, TXN_ID = ? WHERE QUEUE_ID = ?"); //$NON-NLS-1$
		} finally {
			closeStatement(statement);
		}
    }



	/**
	 * Wraps pool failures in IDException, the single checked type the public methods declare.
	 */
	private Connection getConnection(String userName) throws IDException {
		try {
			return this.pool.getConnection(userName);
		} catch (ResourceException e) {
			throw new IDException(e);
		}		
	}
	
	/**
	 * Hands the connection back to the pool that lent it. Every borrowing method calls this from
	 * its finally block.
	 */
	private void returnConnection(Connection connection) {
		this.pool.returnConnection(connection);
	}
	


}
