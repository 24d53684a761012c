package com.tibco.ep.dtm.configuration.hocon.schema;

/**
 * Handles the "oneOf" property in a {@link Schema}.
 */
class OneOfPropertyHandler extends SchemaListPropertyHandler {

    @Override
    protected String getListPropertyName() {
        // The base handler reads the schema key named here and labels each child schema with it
        // plus its index.
        return Schema.Property.ONE_OF.toString();
    }
}
