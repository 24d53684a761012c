/*
 * Reads the items and additionalItems properties of an array schema into an ItemsResult, which
 * both ArrayTypeNavigator and ArrayTypeValidator consume. An items object yields one schema for
 * all elements, and a list of objects yields one schema per position. An absent items property
 * yields one default schema. For additionalItems, false yields null, while true, absent or an
 * object each yield a schema.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

class ItemsPropertyHandler {
	
	/**
	 * Holds both results. The fields are final, but the list built in handleProperty is returned
	 * without copying.
	 */
	class ItemsResult {
		final List<Schema> itemsSchemas;
		final Schema additionalItemsSchema;
		
		private ItemsResult(List<Schema> itemsSchemas, Schema additionalItemsSchema) {
			this.itemsSchemas = itemsSchemas;
			this.additionalItemsSchema = additionalItemsSchema;
		}
		
		List<Schema> getItemsSchemas() {
			return itemsSchemas;
		}
		
		Schema getAdditionalItemsSchema() {
			return additionalItemsSchema;
		}
	}

	ItemsResult handleProperty(Schema schema) {
		BasicUtils.assertNotNull("schema", schema);

		Schema additionalItemsSchema;
		
		ConfigValue propertyValue;
		
		// additionalItems is tried as a boolean first and then as an object, and a value that is
		// neither yields new Schema(schema, null). Only a literal false therefore leaves the
		// additional schema null, which the validator reads as "extra elements not allowed".
		if ((propertyValue = schema.asConfigObject().get(Schema.Property.ADDITIONAL_ITEMS.toString())) != null) {
			ValueDescriptor<Boolean> additionalItemsBooleanDesc;
			if ((additionalItemsBooleanDesc = ValueDescriptorFactory.asBoolean(Schema.Property.ADDITIONAL_ITEMS.toString(), propertyValue)) != null) {
				if (!additionalItemsBooleanDesc.getValue()) {
					additionalItemsSchema = null; 
				}
				else {
					additionalItemsSchema = new Schema(schema, Schema.Property.ADDITIONAL_ITEMS.toString());					
				}
			}
			else {
				ValueDescriptor<ConfigObject> additionalItemsObjectDesc;
				if ((additionalItemsObjectDesc = ValueDescriptorFactory.asConfigObject(Schema.Property.ADDITIONAL_ITEMS.toString(), propertyValue)) != null) {
					additionalItemsSchema = new Schema(additionalItemsObjectDesc.getValue(), schema, Schema.Property.ADDITIONAL_ITEMS.toString());
				}
				else {
					additionalItemsSchema = new Schema(schema, null);
				}
			}
		}
		else {
			// Not present, so use a default schema
			
			additionalItemsSchema = new Schema(schema, Schema.Property.ADDITIONAL_ITEMS.toString());
		}
		
		List<Schema> itemsSchemas = new ArrayList<Schema>();
		
		if ((propertyValue = schema.asConfigObject().get(Schema.Property.ITEMS.toString())) != null) {
			ValueDescriptor<ConfigObject> itemsObjectDesc;
			if ((itemsObjectDesc = ValueDescriptorFactory.asConfigObject(Schema.Property.ITEMS.toString(), propertyValue)) != null) {
				// Single schema for all array elements
				
				itemsSchemas.add(new Schema(itemsObjectDesc.getValue(), schema, Schema.Property.ITEMS.toString()));
			}
			else {
				ValueDescriptor<List<ConfigObject>> itemsArrayDesc;
				// An empty items list adds no schemas, so callers take their multi-schema path and
				// every element falls to the additional schema.
				if ((itemsArrayDesc = ValueDescriptorFactory.asConfigObjectList(Schema.Property.ITEMS.toString(), propertyValue)) != null) {
					// Schema per array element
					
					int index = 0;
					for (ConfigObject itemSchema : itemsArrayDesc.getValue()) {
						// Each positional schema is labelled with its index, for example items[0]
						// and items[1].
						itemsSchemas.add(new Schema(itemSchema, schema, MessageFormat.format("{0}[{1}]", Schema.Property.ITEMS.toString(), index)));
						index++;
					}
				}
				else {
					itemsSchemas.add(new Schema(schema, null));
				}
			}
		}
		else {
			// Not present, so use a default schema
			
			itemsSchemas.add(new Schema(schema, Schema.Property.ITEMS.toString()));
		}
		
		return new ItemsResult(itemsSchemas, additionalItemsSchema);
	}

}
