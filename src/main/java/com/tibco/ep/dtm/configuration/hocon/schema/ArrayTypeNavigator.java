/*
 * Resolves the schema for a path that starts with an array index. It picks the item schema that
 * the index falls under and hands the rest of the path back to the navigator to recurse. Item and
 * additional-item schemas come from ItemsPropertyHandler. A single items schema applies to every
 * index. A per-element list applies by position, and the additional schema covers indices past its
 * end.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.ItemsPropertyHandler.ItemsResult;

import java.util.List;

class ArrayTypeNavigator extends TypeNavigator {
	ArrayTypeNavigator(Schema schema, SchemaNavigator navigator) {
		super(schema, navigator);
	}

	@Override
	Schema getSchemaForPath(NavigatorPath path) {
		if (path == null)
			return null;
		if (path.isEmpty()) {
			DEBUG_LOGGER.trace("navigating {} with \"{}\", returning current schema", getSchema(), path);
			return getSchema();
		}

		int index = path.firstPathElementArrayIndex();
		NavigatorPath restOfPath = path.restOfPath();
		ItemsResult result = new ItemsPropertyHandler().handleProperty(getSchema());
		List<Schema> itemsSchemas = result.getItemsSchemas();
		Schema additionalItemsSchema = result.getAdditionalItemsSchema();
		// A -1 index or a null rest of path ends navigation with null. Example: with two
		// positional schemas and additionalItems false, index 1 recurses on the second schema and
		// index 3 returns null.
		if (index == -1 || restOfPath == null) {
			return null;
		} else if (itemsSchemas.size() == 1) {
			DEBUG_LOGGER.trace("navigating {} with \"{}\", recursing on {} with \"{}\"", getSchema(), path, itemsSchemas.get(0), restOfPath);
			return getNavigator().getSchemaForPath(itemsSchemas.get(0), restOfPath);
		} else {
			if (index < itemsSchemas.size()) {
				DEBUG_LOGGER.trace("navigating {} with \"{}\", recursing on {} with \"{}\"", getSchema(), path, itemsSchemas.get(index), restOfPath);
				return getNavigator().getSchemaForPath(itemsSchemas.get(index), restOfPath);
			} else if (additionalItemsSchema != null) {
				DEBUG_LOGGER.trace("navigating {} with \"{}\", recursing on {} with \"{}\"", getSchema(), path, additionalItemsSchema, restOfPath);
				return getNavigator().getSchemaForPath(additionalItemsSchema, restOfPath);
			} else {
				DEBUG_LOGGER.trace("navigating {} with index {} > max item schemas {} and no additional item schema present, returning null", getSchema(), index, itemsSchemas.size() - 1);
				return null;
			}
		}
	}
}
