/*
 * Declares a final class whose only member is a static revision string.
 */
package com.brabelia.jdbc.informix;

public final class InformixDefine {
    private static String footprint = "$Revision:   3.0.8.0  $";
}
