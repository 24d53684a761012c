/*
 * Names the anyOf schema property for the inherited list property handling.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

class AnyOfPropertyHandler extends SchemaListPropertyHandler {

	@Override
	protected String getListPropertyName() {
		return Schema.Property.ANY_OF.toString();
	}
}
