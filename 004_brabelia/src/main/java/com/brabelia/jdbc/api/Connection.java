package com.brabelia.jdbc.api;

import com.brabelia.admin.api.core.Admin;

import java.sql.SQLException;

/**
 * A connection to the query engine, which also gives the engine's admin API.
 */
public interface Connection extends java.sql.Connection {

    /**
     * @return the admin API of the engine this connection belongs to
     */
    Admin getAdminAPI() throws SQLException;

}
