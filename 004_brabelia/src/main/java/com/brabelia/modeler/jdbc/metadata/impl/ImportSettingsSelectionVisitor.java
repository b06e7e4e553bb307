package com.brabelia.modeler.jdbc.metadata.impl;

import com.brabelia.modeler.jdbc.JdbcImportSettings;

/**
 * Applies the selections of a source's {@link JdbcImportSettings} to the node tree of a
 * {@link JdbcDatabaseImpl}.
 */
public class ImportSettingsSelectionVisitor {

    private final JdbcImportSettings settings;

    public ImportSettingsSelectionVisitor( JdbcImportSettings settings ) {
        this.settings = settings;
    }

}
