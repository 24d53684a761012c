package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.NavigatorPath;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaNavigator;
import com.tibco.ep.dtm.configuration.hocon.schema.TypeNavigator;

import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves a path inside an object schema one element per call, recursing through the navigator on
 * the rest of the path.
 */
class ObjectTypeNavigatorDraft04 extends TypeNavigator
{
	@Override
	public Schema getSchemaForPath(Schema schema,SchemaNavigator navigator,NavigatorPath path)
	{
		// Cleared on every call, so reference entries recorded above this schema do not carry over
		// to the next path element.
		navigator.getReferenceCycleDetectList().clear();
		
		if(path==null)
		{
			//if there is no path then there is no terminal schema
			return null;
		}
		
		if(path.isEmpty())
		{
			//if the path is empty, then the terminal schema is this schema
			return schema;
		}
		
		//take the path apart
		String currentPathElt = path.firstPathElement();
		NavigatorPath restOfPath = path.restOfPath();
		
		// Precedence is properties, then the first matching pattern in map iteration order, then
		// additionalProperties. Only one branch is followed, unlike validation, which applies all
		// matches.
		if(currentPathElt!=null && restOfPath!=null)
		{
			ObjectPropertiesHandlerDraft04.PropertiesResult result
			= new ObjectPropertiesHandlerDraft04(navigator.getSchemaLoader()).handleProperty(schema);
			Map<String,Schema> propertiesSchemas = result.getPropertiesSchemas();
			Map<String,Schema> patternPropertiesSchemas = result.getPatternPropertiesSchemas();
			Map<String,Pattern> compiledPatterns = result.getCompiledPatterns();
			Schema additionalPropertiesSchema = result.getAdditionalPropertiesSchema();
			
			//first check properties
			Schema propertySchema = propertiesSchemas.get(currentPathElt);
			if(propertySchema!=null)
			{
				//matched on properties property, get and return what it does
				getLogger().trace("navigating {} with \"{}\", recursing on {} with \"{}\"",schema,path,propertySchema,restOfPath);
				return navigator.getSchemaForPath(propertySchema, restOfPath);
			}
			
			//now check pattern properties
			for (Entry<String,Schema> ent : patternPropertiesSchemas.entrySet())
			{
				// find() is unanchored, so pattern "ab" also matches element "xaby".
				Matcher m = compiledPatterns.get(ent.getKey()).matcher(currentPathElt);
				if(m.find())
				{
					//matched on property pattern, get and return what it does
					getLogger().trace("navigating {} with \"{}\", recursing on {} with \"{}\"",schema,path,ent.getValue(),restOfPath);
					return navigator.getSchemaForPath(ent.getValue(), restOfPath);
				}
			}
			
			//no match yet, check additionalProperties property
			if(additionalPropertiesSchema!=null)
			{
				getLogger().trace("navigating {} with \"{}\", recursing on {} with \"{}\"",schema,path,additionalPropertiesSchema,restOfPath);
				return navigator.getSchemaForPath(additionalPropertiesSchema, restOfPath);
			}
			
			//no properties properties, so no schema
			getLogger().trace("navigating {} with \"{}\", no appropriate schema for {}, returning null",schema,path,currentPathElt);
			return null;
		}
		
		// Reached when the path cannot be split into a first element and a rest.
		return null;
	}
}
