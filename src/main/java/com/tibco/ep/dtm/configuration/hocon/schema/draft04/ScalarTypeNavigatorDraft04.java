package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.NavigatorPath;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaNavigator;
import com.tibco.ep.dtm.configuration.hocon.schema.TypeNavigator;

/**
 * Scalars have no children, so only an empty path resolves; any remaining element yields null.
 */
class ScalarTypeNavigatorDraft04 extends TypeNavigator
{
	@Override
	public Schema getSchemaForPath(Schema schema,SchemaNavigator navigator,NavigatorPath path)
	{
		// Cleared on every call, as in the object navigator.
		navigator.getReferenceCycleDetectList().clear();
		
		if(path==null)
		{
			//if there is no path then there is no terminal schema
			return null;
		}
		
		if(path.isEmpty())
		{
			//if the path is empty, then the terminal schema is this schema, which should log its navigation
			getLogger().trace("navigating {} with \"{}\", returning {}",schema,path,schema);
			return schema;
		}
		
		//bail
		getLogger().trace("navigating {} with \"{}\", returning null",schema,path);
		return null;
	}
}
