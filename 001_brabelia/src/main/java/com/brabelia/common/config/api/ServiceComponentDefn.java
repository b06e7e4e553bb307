package com.brabelia.common.config.api;

/**
 * The definition of a service of the server, such as the IndexingService.
 */
public interface ServiceComponentDefn {
}
