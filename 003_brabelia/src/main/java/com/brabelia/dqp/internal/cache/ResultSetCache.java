package com.brabelia.dqp.internal.cache;

/**
 * The cache of a request's results, which a work item of type PROCESS_USING_CACHE serves from.
 */
public class ResultSetCache {
}
