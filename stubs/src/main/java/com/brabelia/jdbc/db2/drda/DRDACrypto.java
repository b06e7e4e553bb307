/*
 * STAND-IN. Part of the DB2 driver's stand-in protocol layer (see DRDAConstants). The stand-in
 * server takes clear-text logins only, so nothing is encrypted.
 */
package com.brabelia.jdbc.db2.drda;

/**
 * The encryption of a DRDA login.
 */
public class DRDACrypto {
}
