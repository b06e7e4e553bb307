// STAND-IN: the Informix SQLI wire protocol can't be had here (see PLAN.md, "Database wire
// protocols and servers"). This is only the type that InformixConnection and
// InformixImplConnection name; the Informix-connect work gives it the members the driver calls.
package com.brabelia.jdbc.informix.sqli;

/**
 * Stand-in for the SQLI communication of an Informix connection.
 */
public class InformixSQLICommunication {
}
