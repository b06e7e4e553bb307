package com.brabelia.common.comm.api;

import java.io.Serializable;

/**
 * A message sent between the components of the platform.
 */
public interface Message extends Serializable {
}
