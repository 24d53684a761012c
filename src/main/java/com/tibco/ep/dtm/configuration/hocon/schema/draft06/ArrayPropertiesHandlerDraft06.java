package com.tibco.ep.dtm.configuration.hocon.schema.draft06;

import com.tibco.ep.dtm.configuration.hocon.schema.ApplicatorHelpers;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaLoader;
import com.tibco.ep.dtm.configuration.hocon.schema.draft04.ArrayPropertiesHandlerDraft04;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

/**
 * DRAFT-06 JSON object array properties handler.
 */
public class ArrayPropertiesHandlerDraft06 extends ArrayPropertiesHandlerDraft04 {

	/**
	 * DRAFT-06 result for applicator schema array keywords: "items",
	 * "additionalItems", "minItems", "maxItems", "uniqueItems", "contains".
	 */
	public class ItemsResultDraft06 extends ItemsResult {
		/**
		 * Holds the resolved "contains" subschema alongside the draft-04 array keywords.
		 */
		private final Schema containsSchema;
		/**
		 * Copies each draft-04 keyword value from the given result, so one object carries all
		 * draft-04 values plus "contains".
		 */
		protected ItemsResultDraft06(ItemsResult draft04Result, Schema containsSchema) {
			super(draft04Result.getItemsSchemas(), draft04Result.getAdditionalItemsSchema(), 
				draft04Result.getMinItems(), draft04Result.getMaxItems(), draft04Result.isUniqueItems());
			this.containsSchema = containsSchema;
		}
		/**
		 * @return the schema for the "contains" keyword of the associated array object,
		 *         or <code>null</code> if this is not a declared value for the object
		 *         instance.
		 */
		public Schema getContainsSchema() {
			return containsSchema;
		}
	}
	
	/**
	 * Construct new instance.
	 * @param schemaLoader
	 */
	public ArrayPropertiesHandlerDraft06(SchemaLoader schemaLoader) {
		super(schemaLoader);
	}
	
	@Override
	public ItemsResultDraft06 handleProperty(Schema schema) {
		BasicUtils.assertNotNull("schema", schema);
		// Resolved under draft-06 rules because "contains" is a draft-06 keyword.
		Schema containsSchema = ApplicatorHelpers.createSchemaForApplicatorPropertyValue(
			JSONSchemaSpecificationDraft06.INSTANCE, getSchemaLoader(), schema, "contains");
		// The draft-04 keywords are resolved first by the superclass and then wrapped with
		// "contains".
		return new ItemsResultDraft06(super.handleProperty(schema), containsSchema);
	}
}
