/*
 * Collects from a draft-04 schema object, in one pass, what is needed to check an object value's
 * properties, and returns it bundled in a PropertiesResult. Subschemas come from ApplicatorHelpers
 * with the loader given at construction. Scalar keywords are read through ValueDescriptorFactory
 * and fall back to -1, null or an empty collection when absent or unreadable. Pattern keys are
 * compiled here once, so the compiled Pattern objects travel with the result.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.ApplicatorHelpers;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaLoader;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidatorOrigin;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptor;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptorFactory;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.InternalErrorException;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ObjectPropertiesHandlerDraft04 {
	
	/**
	 * Stores the maps and the list exactly as handed in, without copying, so holders of the result
	 * share them with any other holder.
	 */
	public class PropertiesResult {
	
		private final Map<String, Schema> propertiesSchemas;
		private final Map<String, Schema> patternPropertiesSchemas;
		/**
		 * Keys of patternPropertiesSchemas mapped to their compiled form, in the same order.
		 */
		private final Map<String, Pattern> compiledPatterns;
		/**
		 * The universal positive schema when the keyword is absent, and null when the keyword's
		 * schema is universal negative.
		 */
		private final Schema additionalPropertiesSchema;
		private final String sampleAdditionalPropertiesTemplate;
		private final Map<String,String> samplePatternPropertiesTemplates;
		private final List<String> requiredProperties;
		/**
		 * Both counts are -1 when the keyword is absent or cannot be read as a long.
		 */
		private final int minProperties;
		private final int maxProperties;
		
		protected PropertiesResult(
				Map<String,Schema> propertiesSchemas, 
				Map<String,Schema> patternPropertiesSchemas, 
				Map<String, String> samplePatternPropertiesTemplates, 
				Map<String,Pattern> compiledPatterns, 
				Schema additionalPropertiesSchema, 
				String sampleAdditionalPropertiesTemplate,
				List<String> requiredProperties,
				int minProperties,
				int maxProperties) {
			super();
			this.propertiesSchemas = propertiesSchemas;
			this.patternPropertiesSchemas = patternPropertiesSchemas;
			this.samplePatternPropertiesTemplates = samplePatternPropertiesTemplates;
			this.compiledPatterns = compiledPatterns;
			this.additionalPropertiesSchema = additionalPropertiesSchema;
			this.sampleAdditionalPropertiesTemplate = sampleAdditionalPropertiesTemplate;
			this.requiredProperties = requiredProperties;
			this.minProperties = minProperties;
			this.maxProperties = maxProperties;
		}
		
		public Map<String,Schema> getPropertiesSchemas() {
			return propertiesSchemas;
		}
		
		public Map<String,Schema> getPatternPropertiesSchemas() {
			return patternPropertiesSchemas;
		}

		public Map<String,String> getSamplePatternPropertiesTemplates() {
			return samplePatternPropertiesTemplates;
		}
		
		public Map<String,Pattern> getCompiledPatterns() {
			return compiledPatterns;
		}
		
		public Schema getAdditionalPropertiesSchema() {
			return additionalPropertiesSchema;
		}
		
		public String getSampleAdditionalPropertiesTemplate() {
			return this.sampleAdditionalPropertiesTemplate;
		}

		public List<String> getRequiredProperties() {
			return this.requiredProperties;
		}
		
		public int getMinProperties() {
			return minProperties;
		}
		
		public int getMaxProperties() {
			return maxProperties;
		}
	}
	
	private final SchemaLoader schemaLoader;
	
	public ObjectPropertiesHandlerDraft04(SchemaLoader schemaLoader) {
		this.schemaLoader = schemaLoader;
	}
	
	protected SchemaLoader getSchemaLoader() {
		return this.schemaLoader;
	}
	
	public PropertiesResult handleProperty(Schema schema) {
		
		BasicUtils.assertNotNull("schema", schema);
		
		ConfigObject schemaConfigObject = schema.asConfigObject();
		
		ConfigValue cv = null;
		
		ValueDescriptor<Long> maxDesc;
		int maxProperties;
		
		// When asLong gives no descriptor, the value counts as absent; otherwise intValue narrows
		// the long to an int.
		if (((cv = schemaConfigObject.get("maxProperties")) != null) && ((maxDesc = ValueDescriptorFactory.asLong("maxProperties", cv)) != null)) {
			maxProperties = maxDesc.getValue().intValue();
		}
		else {
			maxProperties = -1;
		}

		ValueDescriptor<Long> minDesc;
		int minProperties;
		
		if (((cv = schemaConfigObject.get("minProperties")) != null) && ((minDesc = ValueDescriptorFactory.asLong("minProperties", cv)) != null)) {
			minProperties = minDesc.getValue().intValue();
		}
		else {
			minProperties = -1;
		}
		
		Schema additionalPropertiesSchema = ApplicatorHelpers.createSchemaForApplicatorPropertyValue(JSONSchemaSpecificationDraft04.INSTANCE, schemaLoader, schema, "additionalProperties");
		
		// Absence is treated as allowing any additional property, so in the result null marks only
		// the universal negative case, never a missing keyword.
		if (additionalPropertiesSchema == null) {
			additionalPropertiesSchema = JSONSchemaSpecificationDraft04.UNIVERSAL_POSITIVE;
		}
		else if (additionalPropertiesSchema.isUniversalNegative()) {
			additionalPropertiesSchema = null;
		}
		
		ValueDescriptor<String> sampleAdditionalPropertiesTemplateDesc;
		String sampleAdditionalPropertiesTemplate;

		// Stays null when the key is absent or asString gives no descriptor.
		if (((cv = schemaConfigObject.get("sampleAdditionalPropertiesTemplate")) != null) && ((sampleAdditionalPropertiesTemplateDesc = ValueDescriptorFactory.asString("sampleAdditionalPropertiesTemplate", cv, true)) != null)) {
			sampleAdditionalPropertiesTemplate = sampleAdditionalPropertiesTemplateDesc.getValue();
		}
		else {
			sampleAdditionalPropertiesTemplate = null;
		}

		Map<String, Schema> patternPropertiesSchemas = ApplicatorHelpers.createSchemaAssocForApplicatorPropertyValue(JSONSchemaSpecificationDraft04.INSTANCE, schemaLoader, schema, "patternProperties");
		
		// LinkedHashMap keeps the iteration order of patternPropertiesSchemas.
		Map<String, Pattern> patternMap = new LinkedHashMap<>();
		
		for (Map.Entry<String, Schema> ent : patternPropertiesSchemas.entrySet()) {
			Pattern p;
			try {
				p = Pattern.compile(ent.getKey());
			}
			catch (Exception e) { 
				// A pattern that fails to compile is raised as an internal error carrying the
				// origin of its subschema, not recorded as a validation problem.
				throw new InternalErrorException(MessageFormat.format(SchemaMessageBundle.PROPERTIES_PROPERTY_HANDLER_INVALID_PROPERTY_PATTERN, new ValidatorOrigin(ent.getValue().asConfigObject().origin())), e);
			}
			patternMap.put(ent.getKey(), p);
		}
		
		Map<String,String> samplePatternPropertiesTemplates = new LinkedHashMap<>();
		
		ValueDescriptor<ConfigObject> samplePatternPropertiesTemplatesDesc;
		
		if (((cv = schemaConfigObject.get("samplePatternPropertiesTemplates")) != null) && ((samplePatternPropertiesTemplatesDesc = ValueDescriptorFactory.asConfigObject("samplePatternPropertiesTemplates", cv)) != null)) {
			ConfigObject samplePatternProperties = samplePatternPropertiesTemplatesDesc.getValue();
			for (Map.Entry<String, ConfigValue> ent : samplePatternProperties.entrySet()) {
				// Only entries with string values are kept; other types are dropped without any
				// problem being recorded.
				if (ent.getValue().valueType().equals(ConfigValueType.STRING)) {
					samplePatternPropertiesTemplates.put(ent.getKey(), (String) ent.getValue().unwrapped());
				}
			}
		}
		
		Map<String, Schema> propertiesSchemas = ApplicatorHelpers.createSchemaAssocForApplicatorPropertyValue(JSONSchemaSpecificationDraft04.INSTANCE, schemaLoader, schema, "properties");

		// Empty rather than null when required is absent or not readable as a string list.
		List<String> requiredProperties = new ArrayList<>();
		
		ValueDescriptor<List<String>> requiredDesc;
		
		if (((cv = schemaConfigObject.get("required")) != null) && ((requiredDesc = ValueDescriptorFactory.asStringList("required", cv)) != null)) {
			for (String required: requiredDesc.getValue()) {
				requiredProperties.add(required);
			}
		}
		
		return (new PropertiesResult(
				propertiesSchemas, 
				patternPropertiesSchemas, 
				samplePatternPropertiesTemplates, 
				patternMap, 
				additionalPropertiesSchema, 
				sampleAdditionalPropertiesTemplate, 
				requiredProperties, 
				minProperties, 
				maxProperties));
	}
}
