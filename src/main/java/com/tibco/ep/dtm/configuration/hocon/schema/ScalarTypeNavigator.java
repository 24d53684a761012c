/*
 * Resolves navigation paths for a scalar schema, which has no child schemas to descend into.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

/**
 * Navigates a schema of any type other than array or object.
 */
class ScalarTypeNavigator extends TypeNavigator {

    ScalarTypeNavigator(Schema schema, SchemaNavigator navigator) {
        super(schema, navigator);
    }

    @Override
    Schema getSchemaForPath(NavigatorPath path) {
        // A null path or any non-empty path gives null; only the empty path resolves, to this
        // schema itself.
        if (path == null) {
            return null;
        }
        if (path.isEmpty()) {
            DEBUG_LOGGER.trace("navigating {} with \"{}\", returning {}", getSchema(), path, getSchema());
            return getSchema();
        }
        DEBUG_LOGGER.trace("navigating {} with \"{}\", returning null", getSchema(), path);
        return null;
    }

}
