package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles schema properties that have a list of schemas (e.g. allOf, oneOf or anyOf).
 */
abstract class SchemaListPropertyHandler {

    /**
     * Handle an allOf, oneOf or anyOf property in a schema and return the schemas.
     * 
     * @param schema the {@link Schema} to handle
     * @return the list of {@link Schema}s, never <code>null</code> but may be empty.
     */
    List<Schema> handleProperty(Schema schema) {
        BasicUtils.assertNotNull("schema", schema);
        List<Schema> schemas = new ArrayList<Schema>();
        ConfigValue cv;
        ValueDescriptor<List<ConfigObject>> schemaArrayDesc;
        // If the key is absent, or its value cannot be read as a list of objects, the result is an
        // empty list rather than null.
        if (((cv = schema.asConfigObject().get(getListPropertyName())) != null)
                && ((schemaArrayDesc = ValueDescriptorFactory.asConfigObjectList(getListPropertyName(), cv)) != null)) {
            // The position in the list goes into each child's label, for example name[0] and then
            // name[1], so sibling schemas stay distinct.
            int n = 0;
            for (ConfigObject schemaConfigObject : schemaArrayDesc.getValue()) {
                schemas.add(new Schema(schemaConfigObject, schema,
                        MessageFormat.format("{0}[{1}]", getListPropertyName(), Integer.valueOf(n))));
                n++;
            }
        }
        return schemas;
    }

    /**
     * Get the name of the property to handle (e.g. allOf, oneOf or anyOf).
     * 
     * @return the name, never <code>null</code>.
     */
    protected abstract String getListPropertyName();
}
