package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.NavigatorPath;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaNavigator;
import com.tibco.ep.dtm.configuration.hocon.schema.TypeNavigator;

import java.util.List;

/**
 * Steps into an array schema by element index, picking the matching items schema or
 * additionalItems.
 */
class ArrayTypeNavigatorDraft04 extends TypeNavigator {

	@Override
	public Schema getSchemaForPath( Schema schema, SchemaNavigator navigator, NavigatorPath path ) {
		
		// This is cleared before any early return, so references followed on the way here no
		// longer count towards cycle detection.
		navigator.getReferenceCycleDetectList().clear();
		
		if( path == null ) {
			return null;
		}
		
		if( path.isEmpty() ) {
			// The path specifies the current schema/value
			getLogger().trace( "navigating {} with \"{}\", returning current schema", schema, path );
			return schema;
		}

		// If the first element is not an index this is -1, and navigation falls through to return
		// null.
		int n = path.firstPathElementArrayIndex();
		NavigatorPath restOfPath = path.restOfPath();

		// Currently the schema (and hence the value should be an array) so check the "items" dependencies
		// to see which we should recurse on.

		ArrayPropertiesHandlerDraft04.ItemsResult result = new ArrayPropertiesHandlerDraft04( navigator.getSchemaLoader() ).handleProperty( schema );
		List<Schema> itemsSchemas = result.getItemsSchemas();
		Schema additionalItemsSchema = result.getAdditionalItemsSchema();
		
		if( n != -1 && restOfPath != null ) {
			// With one items schema the index is not range-checked, so any index navigates into
			// that schema.
			if( itemsSchemas.size() == 1 ) {
				// When there is only a single "items" schema we don't bother checking the (non-existent)
				// "additionalItems". The given index will validate with the single items schema.
				// (Note this is "true" for JSON Schema draft-4, draft-6 and draft-7)
				getLogger().trace( "navigating {} with \"{}\", recursing on {} with \"{}\"", schema, path, itemsSchemas.get( 0 ), restOfPath );
				return navigator.getSchemaForPath( itemsSchemas.get( 0 ), restOfPath );
			} else if( n < itemsSchemas.size() ) {
				getLogger().trace( "navigating {} with \"{}\", recursing on {} with \"{}\"", schema, path, itemsSchemas.get( n ), restOfPath );
				return navigator.getSchemaForPath( itemsSchemas.get( n ), restOfPath );
			} else if( additionalItemsSchema != null ) {
				getLogger().trace( "navigating {} with \"{}\", recursing on {} with \"{}\"", schema, path, additionalItemsSchema, restOfPath );
				// An index past the items list navigates into additionalItems, e.g. n=3 with two
				// items schemas.
				return navigator.getSchemaForPath( additionalItemsSchema, restOfPath );
			} else {
				// No corresponding schema to validate against
				getLogger().trace( "navigating {} with index {} > max item schemas {} and no additional item schema present, returning null",
						schema, path, n, itemsSchemas.size() - 1 );
				return null;
			}
		}
		return null;
	}
}
