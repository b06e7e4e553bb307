package com.brabelia.modeler.core;

/**
 * Edits model objects in the container that it has been given.
 */
public interface ModelEditor {
}
