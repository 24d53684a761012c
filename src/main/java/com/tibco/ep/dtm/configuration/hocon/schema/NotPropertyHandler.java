package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

/**
 * Helper class for handling "not" schema property.
 */
class NotPropertyHandler {

	/**
	 * Not schema property handler, returns the "not" schema.
	 * 
	 * @param schema the schema containing "not" property
	 * @return "not" schema else null if not present
	 */
	@SuppressWarnings("nls")
	Schema handleProperty(final Schema schema) {
		BasicUtils.assertNotNull("schema", schema);
		ConfigValue value;
		ValueDescriptor<ConfigObject> notSchemaConfigObject;
		// Returns null when "not" is absent or not an object.
		if (((value = schema.asConfigObject().get(Schema.Property.NOT.toString())) != null) &&
			((notSchemaConfigObject = ValueDescriptorFactory.asConfigObject(Schema.Property.NOT.toString(), value)) != null)) {
			// The containing schema is the context, so references inside "not" resolve in its
			// scope.
			return new Schema(notSchemaConfigObject.getValue(), schema, Schema.Property.NOT.toString());
		}
		return null;
	}
}
