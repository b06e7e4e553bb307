/*
 * Hands out directory service proxies through one static method.
 */
package com.brabelia.metabase.platform;

/**
 * Gives the directory service's proxy.
 */
public final class DirectoryServiceFactory {

    private DirectoryServiceFactory() {
    }

    /**
     * Each call builds a new proxy; none is cached or shared.
     */
    public static DirectoryServiceProxy getDirectoryServiceProxy() {
        return new DirectoryServiceProxy();
    }
}
