/*
 * Reads the shredder's pool sizes, keep-alives, batching size and DTC/MMR switches from a
 * Properties object. A missing or blank key falls back to a fixed default. Numeric values go
 * through getLong and are cast to int where callers take an int.
 */
package com.brabelia.metamodels.db.model.component;

import java.util.Properties;

/**
 * The settings of the shredder component, read from the IndexingService's properties.
 */
public class MetabaseRepositoryShredderConfigSource {

    public static final String MODEL_POOL_MAX_SIZE = "model.worker.pool.max.size"; //$NON-NLS-1$
    public static final String MODEL_POOL_KEEP_ALIVE = "model.worker.pool.keep.alive"; //$NON-NLS-1$
    public static final String STATEMENT_POOL_MAX_SIZE = "statement.worker.pool.max.size"; //$NON-NLS-1$
    public static final String STATEMENT_POOL_KEEP_ALIVE = "statement.worker.pool.keep.alive"; //$NON-NLS-1$
    public static final String STATEMENT_BATCHING_SIZE = "statement.batching.size"; //$NON-NLS-1$
    /** Shred models into the repository tables (the DTC). */
    public static final String ENABLE_DTC = "enable.dtc"; //$NON-NLS-1$
    /** Mirror models to the second model repository (the MMR). */
    public static final String ENABLE_MMR = "enable.mmr"; //$NON-NLS-1$

    private final Properties props;

    public MetabaseRepositoryShredderConfigSource(Properties props) {
        this.props = props;
    }

    public int getModelWorkerPoolMaxSize() {
        // Defaults to 2. A set value is parsed as a long, then cast to int.
        return (int)getLong(MODEL_POOL_MAX_SIZE, 2);
    }

    public long getModelWorkerPoolKeepAlive() {
        // Defaults to 60000 when the key is absent or blank.
        return getLong(MODEL_POOL_KEEP_ALIVE, 60000);
    }

    public int getStatementWorkerPoolMaxSize() {
        return (int)getLong(STATEMENT_POOL_MAX_SIZE, 2);
    }

    public long getStatementWorkerPoolKeepAlive() {
        return getLong(STATEMENT_POOL_KEEP_ALIVE, 60000);
    }

    public int getStatementBatchingSize() {
        // Defaults to 100 when the key is absent or blank.
        return (int)getLong(STATEMENT_BATCHING_SIZE, 100);
    }

    public boolean enableDTC() {
        // Boolean.valueOf is true only for "true" in any letter case, so other text such as "yes"
        // or "1" turns DTC off. An absent key leaves it on.
        return Boolean.valueOf(props.getProperty(ENABLE_DTC, "true")).booleanValue(); //$NON-NLS-1$
    }

    public boolean enableMMR() {
        // Off unless the property is "true" in any letter case.
        return Boolean.valueOf(props.getProperty(ENABLE_MMR, "false")).booleanValue(); //$NON-NLS-1$
    }

    private long getLong(String name, long defaultValue) {
        String value = props.getProperty(name);
        // Trims surrounding whitespace, so " 5 " gives 5. Non-numeric text makes Long.parseLong
        // throw NumberFormatException.
        return value == null || value.trim().length() == 0 ? defaultValue : Long.parseLong(value.trim());
    }
}
