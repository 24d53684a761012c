package com.tibco.ep.dtm.configuration.hocon.schema;

import java.util.Set;

/**
 * Provides schema-related information.
 */
public interface SchemaInfoProvider
{
    /**
     * Gets the set of resource paths to JSON resources containing JSON schemas.
     * 
     * @return the set of schema resource paths
     */
    Set<String> getSchemaResourcePaths();
    
}
