package org.zennoren.plugins.datawarehouse.output;

import org.graylog2.streams.filters.DestinationFilterCreationValidator;

/**
 * Replaces the host's validator of stream destination filters; the host asks it nothing yet.
 */
public class DataWarehouseFilterCreationValidator implements DestinationFilterCreationValidator {
}
