package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.ApplicatorHelpers;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaLoader;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptor;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptorFactory;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the draft-4 array keywords of one schema into an ItemsResult. Both the array navigator and
 * the array validator build one on each call.
 */
public class ArrayPropertiesHandlerDraft04 {

	private final SchemaLoader schemaLoader;
	
	/**
	 * In minItems and maxItems, -1 means the keyword was absent or could not be read as a long,
	 * and callers treat -1 as no limit.
	 */
	public class ItemsResult {

		private final List<Schema> itemsSchemas;
		private final Schema additionalItemsSchema;
		private final int minItems;
		private final int maxItems;
		private final boolean uniqueItems;
		protected ItemsResult(List<Schema> itemsSchemas, Schema additionalItemsSchema,
						int minItems, int maxItems, boolean uniqueItems) {
			this.itemsSchemas = itemsSchemas;
			this.additionalItemsSchema = additionalItemsSchema;
			this.minItems = minItems;
			this.maxItems = maxItems;
			this.uniqueItems = uniqueItems;
		}
		
		public List<Schema> getItemsSchemas() {
			return itemsSchemas;
		}

		public Schema getAdditionalItemsSchema() {
			return additionalItemsSchema;
		}
		
		public int getMinItems() {
			return minItems;
		}
		
		public int getMaxItems() {
			return maxItems;
		}
		
		public boolean isUniqueItems() {
			return uniqueItems;
		}
	}
	
	/**
	 * Creates an instance of the {@code ArrayPropertiesHandlerDraft04} class.
	 * 
	 * @param schemaLoader
	 *            Reference to the schema loader.
	 */
	public ArrayPropertiesHandlerDraft04(SchemaLoader schemaLoader) {
		this.schemaLoader = schemaLoader;
	}
	
	protected SchemaLoader getSchemaLoader() {
		return schemaLoader;
	}
	
	/**
	 * Get the sub-schemas relating to the {@code items} and {@code additionalItems} dependencies
	 * from the specified schema.
	 * <p>
	 * Getting the {@code items} schemas consists of the following steps:
	 * </p>
	 * <p>
	 * <ol>
	 * <li>Check if there is an {@code items} property in the schema and, if so, whether or not
	 *     it contains the object form ({@code items: { ... }}) or the array form ({@code items: [ ... ]}).</li>
	 * <li>If the object form is found then the schema is created from the property (this is the likely common case).</li>
	 * <li>If the array form is found then each item in the array is used to create a corresponding list of dependency
	 *     schemas in the order they appear in the array.</p>
	 * </ol>
	 * 
	 * @param schema
	 * 			The schema from which to extract the dependency sub-schemas.
	 * @return
	 * 			The {@code items} and {@code additionalItems} sub-schemas gathered from the specified 
	 * 			schema, and the {@code maxItems}, {@code minItems} and {@code uniqueItems} attributes, if they were present.
	 */
	public ItemsResult handleProperty(Schema schema) {
		BasicUtils.assertNotNull("schema", schema);
		
		ConfigValue cv;
		int maxItems;
		// An absent key and a value that asLong rejects both give -1. A read long is narrowed with
		// intValue.
		if((cv = schema.asConfigObject().get("maxItems")) != null) {
			ValueDescriptor<Long> maxDesc;
			if((maxDesc = ValueDescriptorFactory.asLong("maxItems", cv)) != null) {
				maxItems = maxDesc.getValue().intValue();
			} else {
				maxItems = -1;
			}
		} else { 
			maxItems = -1; 
		}
		
		int minItems;
		if((cv = schema.asConfigObject().get("minItems")) != null) {
			ValueDescriptor<Long> minDesc;
			if((minDesc = ValueDescriptorFactory.asLong("minItems", cv)) != null) {
				minItems = minDesc.getValue().intValue();
			} else {
				minItems = -1;
			}
		} else { 
			minItems = -1;
		}
		
		boolean uniqueItems;
		// An absent or unreadable uniqueItems leaves duplicates allowed.
		if((cv = schema.asConfigObject().get("uniqueItems")) != null) {
			ValueDescriptor<Boolean> uniqueDesc;
			if((uniqueDesc = ValueDescriptorFactory.asBoolean("uniqueItems", cv)) != null) {
				uniqueItems = uniqueDesc.getValue().booleanValue();
			} else {
				uniqueItems = false;
			}
		} else { 
			uniqueItems = false;
		}
		
		// If additionalItems is absent, any extra item is allowed through the universal-positive
		// schema. A universal-negative schema becomes null, which callers read as no extra items
		// allowed.
		Schema additionalItemsSchema = ApplicatorHelpers.createSchemaForApplicatorPropertyValue(
					JSONSchemaSpecificationDraft04.INSTANCE, schemaLoader, schema, "additionalItems");
		if(additionalItemsSchema == null) { 
			additionalItemsSchema = JSONSchemaSpecificationDraft04.UNIVERSAL_POSITIVE; 
		} else if(additionalItemsSchema.isUniversalNegative()) { 
			additionalItemsSchema = null; 
		}
		
		List<Schema> itemsSchemas = new ArrayList<Schema>();
		// The object form is tried first, and the array form only when that gives null. An absent
		// or empty array falls back to one universal-positive schema, so the returned list is
		// never empty.
		Schema itemsSchemaCandidate = ApplicatorHelpers.createSchemaForApplicatorPropertyValue(
										JSONSchemaSpecificationDraft04.INSTANCE, schemaLoader, schema, "items");
		if(itemsSchemaCandidate != null) {
			itemsSchemas.add(itemsSchemaCandidate);
		} else {
			List<Schema> itemsSchemasCandidate = ApplicatorHelpers.createSchemaListForApplicatorPropertyValue(
													JSONSchemaSpecificationDraft04.INSTANCE, schemaLoader, schema, "items");
			if(itemsSchemasCandidate.size() > 0) {
				itemsSchemas.addAll(itemsSchemasCandidate);
			} else {
				itemsSchemas.add(JSONSchemaSpecificationDraft04.UNIVERSAL_POSITIVE);
			}
		}
		return new ItemsResult(itemsSchemas, additionalItemsSchema, minItems, maxItems, uniqueItems);
	}
	
}
