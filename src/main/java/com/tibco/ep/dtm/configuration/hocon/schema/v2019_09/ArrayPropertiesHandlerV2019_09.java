package com.tibco.ep.dtm.configuration.hocon.schema.v2019_09;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaLoader;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptor;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptorFactory;
import com.tibco.ep.dtm.configuration.hocon.schema.draft06.ArrayPropertiesHandlerDraft06;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;

/**
 * Handler for the array related properties in JSON Schema Validation 2019-09.
 * <p>
 * In addition to the properties handled by {@link ArrayPropertiesHandlerDraft06},
 * the {@code "minContains"} and {@code "maxContains"} properties are read.
 */
public class ArrayPropertiesHandlerV2019_09 extends ArrayPropertiesHandlerDraft06 {
	
	/**
	 * Non-static inner class: each result is tied to the handler that built it. The constructor is
	 * private, so only handleProperty creates instances.
	 */
	public class ItemsResultV2019_09 extends ItemsResultDraft06 {
		
		private final int minContains;
		private final int maxContains;
		
		private ItemsResultV2019_09(ItemsResultDraft06 draft06Result, int minContains, int maxContains) {
			// Carries over the Draft 06 result together with its contains schema.
			super(draft06Result, draft06Result.getContainsSchema());
			this.minContains = minContains;
			this.maxContains = maxContains;
		}
		
		
		/**
		 * Returns the value of the {@code "minContains"} property in the schema the array belongs to, or -1
		 * if there's no such property.
		 * @return the value of the {@code "minContains"} property in the schema the array belongs to, or -1
		 * if there's no such property.
		 */
		public int getMinContains() {
			return minContains;
		}
		
		/**
		 * Returns the value of the {@code "maxContains"} property in the schema the array belongs to, or -1
		 * if there's no such property.
		 * @return the value of the {@code "maxContains"} property in the schema the array belongs to, or -1
		 * if there's no such property.
		 */
		public int getMaxContains() {
			return maxContains;
		}
	}
	
	/**
	 * Create an instance of {@code ArrayPropertiesHandlerV2019_09}.
	 * 
	 * @param schemaLoader the SchemaLoader responsible for loading schemas
	 */
	public ArrayPropertiesHandlerV2019_09(SchemaLoader schemaLoader) {
		super(schemaLoader);
	}
	

	/**
	 * Return an instance of {@link ItemsResultV2019_09} for the specified schema.
	 * <p>
	 * The schema that is returned within the {@link ItemsResultV2019_09} is the value
	 * of the {@code contains} property in the schema, if it is contained. Otherwise,
	 * {@code null} is returned as the schema.
	 * @param schema the schema which contains the properties
	 * @return the result for the schema, including {@code "minContains"} and {@code "maxContains"}
	 */
	@Override
	public ItemsResultV2019_09 handleProperty(Schema schema){

		BasicUtils.assertNotNull("schema", schema);
		
		ConfigValue cv;
		ValueDescriptor<Long> valueDesc;
		
		// -1 means the property is absent, or present but not readable as a long. An explicit -1
		// cannot be told apart from absence.
		int maxContains = -1;
		if((cv = schema.asConfigObject().get("maxContains")) != null) {
			if((valueDesc = ValueDescriptorFactory.asLong("maxContains", cv)) != null) {
				// intValue keeps only the low 32 bits, so values outside int range change; e.g.
				// 4294967296 becomes 0.
				maxContains = valueDesc.getValue().intValue();
			}
		}

		int minContains = -1;
		if((cv = schema.asConfigObject().get("minContains")) != null) {
			if((valueDesc = ValueDescriptorFactory.asLong("minContains", cv)) != null) {
				minContains = valueDesc.getValue().intValue();
			}
		}

		return new ItemsResultV2019_09(super.handleProperty(schema), minContains, maxContains);
	}
}
