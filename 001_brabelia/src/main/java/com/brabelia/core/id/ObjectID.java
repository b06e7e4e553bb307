package com.brabelia.core.id;

/**
 * An identifier of a model object. Its string form is the protocol, a colon and the value, such as
 * <code>mmuuid:...</code>.
 */
public interface ObjectID {
}
