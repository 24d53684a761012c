/*
 * Turns the value of a schema keyword that holds a list of subschemas into Schema objects, using
 * the loader given at construction. Each subclass picks the keyword through getListPropertyName.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.ApplicatorHelpers;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaLoader;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

import java.util.List;

abstract class SchemaListPropertyHandlerDraft04
{
	private final SchemaLoader schemaLoader;
	
	SchemaListPropertyHandlerDraft04(SchemaLoader schemaLoader)
	{
		this.schemaLoader = schemaLoader;
	}
	
	List<Schema> handleProperty(Schema schema)
	{
		BasicUtils.assertNotNull("schema",schema);
		
		return ApplicatorHelpers.createSchemaListForApplicatorPropertyValue(JSONSchemaSpecificationDraft04.INSTANCE,schemaLoader, schema, this.getListPropertyName());
	}
	
	/**
	 * Read on each handleProperty call to choose which keyword of the given schema is turned into
	 * the list.
	 */
	protected abstract String getListPropertyName();
}
