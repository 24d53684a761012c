package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.NavigatorPath;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaLoader;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaNavigator;
import com.tibco.ep.dtm.configuration.hocon.schema.TypeNavigator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;

import java.util.List;

/**
 * Order is reference, then merge block, then anyOf, allOf and oneOf. The first that applies
 * decides the result, and with none the schema itself is returned.
 */
class BaseTypeNavigatorDraft04 extends TypeNavigator {
	
	@Override
	public Schema getSchemaForPath( Schema schema, SchemaNavigator navigator, NavigatorPath path ) {
		
		if( path == null ) {
			return null;
		}
		
		ValidationProblemList problems = new ValidationProblemList();
		
		// Before navigating the sub-schemas defined in the schema, check if there is a reference
		// and, if so, resolve it and navigate that schema instead.
		SchemaLoader.ReferenceResult res = navigator.getSchemaLoader().getReference( schema );
		// The cycle list is cleared only when the schema has no reference, so a chain of
		// references is tracked as one.
		if( res != null ) {
			Schema resolvedSchema = 
					navigator.getSchemaLoader().resolveReference( res, problems, navigator.getReferenceCycleDetectList(), navigator.getDynamicScope() );
			if( problems.hasErrors() ) {
				// Couldn't resolve this reference so early-out
				return null;
			}
			// A null result with no errors falls through to the merge and applicator handling of
			// this same schema.
			if( resolvedSchema != null ) {
				// refer to validation phase for info on why path isn't being amended.
				return navigator.getSchemaForPath( resolvedSchema, path );
			}
		} else {
			navigator.getReferenceCycleDetectList().clear();
		}
		
		// Next check if the property/schema was defined using a "merge" schema block
		Schema mergedSchema = new MergePropertyHandlerDraft04( navigator.getSchemaLoader() ).handleProperty( schema, problems );
		if( problems.hasErrors() ) {
			// Failed to resolve sub-schema dependencies, return
			return null;
		}
		
		if( mergedSchema != null ) {
			getLogger().trace( "navigating {} with \"{}\", recursing on {} with \"{}\"", schema, path, mergedSchema, path );
			return navigator.getSchemaForPath( mergedSchema, path );
		}
		
		// Finally, handle the jsonschema applicator keywords.

		List<Schema> anyOfSchemas = new AnyOfPropertyHandlerDraft04( navigator.getSchemaLoader() ).handleProperty( schema );
		if( anyOfSchemas.size() > 0 ) {
			// Only the first non-empty keyword is used. For example, a schema with both anyOf and
			// allOf navigates anyOf alone.
			return getSchemaForPath( schema, navigator, anyOfSchemas, path );
		}

		List<Schema> allOfSchemas = new AllOfPropertyHandlerDraft04( navigator.getSchemaLoader() ).handleProperty( schema );
		if( allOfSchemas.size() > 0 ) {
			return getSchemaForPath( schema, navigator, allOfSchemas, path );
		}

		List<Schema> oneOfSchemas = new OneOfPropertyHandlerDraft04( navigator.getSchemaLoader() ).handleProperty( schema );
		if( oneOfSchemas.size() > 0 ) {
			return getSchemaForPath( schema, navigator, oneOfSchemas, path );
		}
		
		return schema;
	}

	private Schema getSchemaForPath( Schema schema, SchemaNavigator navigator, List<Schema> subschemas, NavigatorPath path ) {
		
		// Sub-schemas are tried in list order and the first non-null result wins, so an earlier
		// match hides later ones.
		for( Schema subschema : subschemas ) {
			getLogger().trace( "navigating {} with \"{}\", recursing on {} with \"{}\"", schema, path, subschema, path );
			Schema result = navigator.getSchemaForPath( subschema, path );
			if( result != null ) {
				return result;
			}
		}
		
		getLogger().trace( "navigating {} with \"{}\", no appropriate sub-schemas found, returning null", schema, path );
		return null;
	}
}
