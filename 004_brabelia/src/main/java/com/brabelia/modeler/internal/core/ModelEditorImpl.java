package com.brabelia.modeler.internal.core;

import com.brabelia.modeler.core.ModelEditor;
import com.brabelia.modeler.internal.core.container.ContainerImpl;

/**
 * The ModelEditor of ModelerCore. The container it edits in is set once, for every editor, when
 * the application starts.
 */
public class ModelEditorImpl implements ModelEditor {

    /**
     * Static, so every editor shares one container. It is null until setContainer is called.
     */
    private static ContainerImpl container;

    /**
     * @param container the container whose models the editor works on
     */
    public static void setContainer( final ContainerImpl container ) {
        // A later call changes the container of every editor at once.
        ModelEditorImpl.container = container;
    }
}
