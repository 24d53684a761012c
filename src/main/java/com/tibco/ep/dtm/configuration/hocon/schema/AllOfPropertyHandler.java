/*
 * Names the allOf schema property for the inherited list property handling.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

/**
 * Handle the <code>allOf</code> property.
 *
 */
class AllOfPropertyHandler extends SchemaListPropertyHandler {

	@Override
	protected String getListPropertyName() {
		return Schema.Property.ALL_OF.toString();
	}

}
