package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

/**
 * A factory for {@link TypeNavigator} objects.
 */
class TypeNavigatorFactory {

    /**
     * Get the appropriate {@link TypeNavigator} for a schema
     * 
     * @param type the schema type
     * @param schema the schema associated with the type
     * @param navigator the parent navigator
     * @return the appropriate {@link TypeNavigator}
     */
    public static TypeNavigator createNavigatorForType(Schema.Type type, Schema schema, SchemaNavigator navigator) {
        BasicUtils.assertNotNull("schema", schema);
        BasicUtils.assertNotNull("navigator", navigator);
        // A schema that declares no type gets its own navigator.
        if (type == null) {
            return new NoTypeNavigator(schema, navigator);
        }
        switch (type) {
            case ARRAY:
                return new ArrayTypeNavigator(schema, navigator);
            case OBJECT:
                return new ObjectTypeNavigator(schema, navigator);
            // Every other type, such as string or integer, is a leaf. The scalar navigator
            // resolves only the empty path for these types.
            default:
                return new ScalarTypeNavigator(schema, navigator);
        }
    }

}
