/*
 * Names the oneOf keyword for the shared handler, which turns that keyword's value into a list of
 * schemas.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.SchemaLoader;

class OneOfPropertyHandlerDraft04 extends SchemaListPropertyHandlerDraft04
{
	OneOfPropertyHandlerDraft04(SchemaLoader schemaLoader)
	{
		super(schemaLoader);
	}

	@Override
	protected String getListPropertyName()
	{
		return "oneOf";
	}
}
