/*
 * Returns the subschema under a schema's "not" keyword, built for draft 04 by the shared
 * applicator helper with the loader given at construction.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.ApplicatorHelpers;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaLoader;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

class NotPropertyHandlerDraft04 {
	
	private final SchemaLoader schemaLoader;
	
	NotPropertyHandlerDraft04(SchemaLoader schemaLoader) {
		this.schemaLoader = schemaLoader;
	}
	
	Schema handleProperty(Schema schema) {
		BasicUtils.assertNotNull("schema", schema);
		return (ApplicatorHelpers.createSchemaForApplicatorPropertyValue(JSONSchemaSpecificationDraft04.INSTANCE, schemaLoader, schema, "not"));
	}
}
