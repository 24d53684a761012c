package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.SchemaLoader;

/**
 * Supplies the "anyOf" keyword name so the shared list handler collects the sub-schemas listed
 * under it.
 */
class AnyOfPropertyHandlerDraft04 extends SchemaListPropertyHandlerDraft04 {
	
	/**
	 * Creates an instance of the {@code AnyOfPropertyHandlerDraft04} class.
	 * 
	 * @param schemaLoader
	 *            Reference to the schema loader.
	 */
	AnyOfPropertyHandlerDraft04(SchemaLoader schemaLoader) {
		super(schemaLoader);
		 
	}

	@Override
	protected String getListPropertyName() {
		return "anyOf";
	}
}
