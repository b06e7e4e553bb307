package com.brabelia.admin.api.objects;

/**
 * The options of an admin operation, as a set of option bits.
 */
public class AdminOptions {

    private int options;

    /**
     * @param option the first option
     */
    public AdminOptions( int option ) {
        this.options = option;
    }

    /**
     * Adds an option to those already given.
     */
    public void addOption( int option ) {
        // Options are bits, so adding one that is already set changes nothing.
        this.options |= option;
    }

}
