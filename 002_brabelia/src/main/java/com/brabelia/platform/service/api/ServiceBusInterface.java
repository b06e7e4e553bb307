package com.brabelia.platform.service.api;

/**
 * The bus a service is handed at its start, over which it reaches other services.
 */
public interface ServiceBusInterface {
}
