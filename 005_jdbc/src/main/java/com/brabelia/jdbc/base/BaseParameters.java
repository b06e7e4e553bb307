package com.brabelia.jdbc.base;

/**
 * The parameters of a statement, as the protocol layers hand them on; each driver's requests
 * hold what they need of them.
 */
public class BaseParameters {
}
