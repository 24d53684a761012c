package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.SchemaLoader;

/**
 * Supplies the "allOf" keyword name so the shared list handler collects the sub-schemas listed
 * under it.
 */
class AllOfPropertyHandlerDraft04 extends SchemaListPropertyHandlerDraft04 {

	/**
	 * Creates an instance of the {@code AllOfPropertyHandlerDraft04} class.
	 * 
	 * @param schemaLoader
	 *            Reference to the schema loader.
	 */
	AllOfPropertyHandlerDraft04(SchemaLoader schemaLoader) {
		super(schemaLoader);
		
	}

	@Override
	protected String getListPropertyName() {
		return "allOf";
	}
}
