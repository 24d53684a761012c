/*
 * Reads the object-validation keywords of one schema node (additionalProperties and its sample
 * template, patternProperties, samplePatternPropertiesTemplates, properties, required) and returns
 * them in a PropertiesResult holder. handleProperty handles the keywords one after another from
 * schema.asConfigObject(). Nested objects become child Schema instances linked to the parent
 * schema, with a path label of the form name[key]. Results go into insertion-ordered maps and a
 * list, so later validation sees entries in schema order. A missing keyword, or one the
 * ValueDescriptorFactory reading rejects with null, gives an empty collection, a null, or a
 * default child schema. Only an uncompilable pattern key raises an exception.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Handles the properties associated with "properties" type validation in a {@link Schema}.
 */
class PropertiesPropertyHandler {

    /**
     * Class containing properties associated with "properties" type validation.
     */
    class PropertiesResult {

        /**
         * Child schemas keyed by the literal property name; entries whose value was not an object
         * are absent.
         */
        final Map<String, Schema>    propertiesSchemas;

        /**
         * Keyed by the regex source text; the same key finds the compiled form in
         * compiledPatterns.
         */
        final Map<String, Schema>    patternPropertiesSchemas;

        /**
         * Template strings keyed as written in the schema; only string-valued entries are present.
         */
        final Map<String, String>    samplePatternPropertiesTemplates;

        /**
         * Filled alongside patternPropertiesSchemas, so both maps hold exactly the same keys.
         */
        final Map<String, Pattern>   compiledPatterns;

        /**
         * Null only when additionalProperties is the boolean false; in every other case this is a
         * child schema.
         */
        final Schema                 additionalPropertiesSchema;

        final String                 sampleAdditionalPropertiesTemplate;

        /**
         * Names copied from the required list in their original order; duplicates are kept.
         */
        final List<String>           requiredProperties;

        private PropertiesResult(Map<String, Schema> propertiesSchemas, Map<String, Schema> patternPropertiesSchemas,
                Map<String, String> samplePatternPropertiesTemplates, Map<String, Pattern> compiledPatterns,
                Schema additionalPropertiesSchema, String sampleAdditionalPropertiesTemplate,
                List<String> requiredProperties) {
            this.propertiesSchemas = propertiesSchemas;
            this.patternPropertiesSchemas = patternPropertiesSchemas;
            this.samplePatternPropertiesTemplates = samplePatternPropertiesTemplates;
            this.compiledPatterns = compiledPatterns;
            this.additionalPropertiesSchema = additionalPropertiesSchema;
            this.sampleAdditionalPropertiesTemplate = sampleAdditionalPropertiesTemplate;
            this.requiredProperties = requiredProperties;
        }

        Map<String, Schema> getPropertiesSchemas() {
            return propertiesSchemas;
        }

        Map<String, Schema> getPatternPropertiesSchemas() {
            return patternPropertiesSchemas;
        }

        Map<String, String> getSamplePatternPropertiesTemplates() {
            return samplePatternPropertiesTemplates;
        }

        Map<String, Pattern> getCompiledPatterns() {
            return compiledPatterns;
        }

        Schema getAdditionalPropertiesSchema() {
            return additionalPropertiesSchema;
        }

        String getSampleAdditionalPropertiesTemplate() {
            return sampleAdditionalPropertiesTemplate;
        }

        List<String> getRequiredProperties() {
            return requiredProperties;
        }

    }

    /**
     * Handle the properties associated with "properties" type validation in a schema and return the results.
     * 
     * @param schema the schema to handle
     * @return the {@link PropertiesResult}, never <code>null</code>
     */
    PropertiesResult handleProperty(Schema schema) {
        // Fails fast before any lookup on the schema's config object.
        BasicUtils.assertNotNull("schema", schema);
        Map<String, Schema> propertiesSchemas;
        Map<String, Schema> patternPropertiesSchemas;
        Map<String, String> samplePatternPropertiesTemplates;
        Schema additionalPropertiesSchema;
        String sampleAdditionalPropertiesTemplate;
        List<String> requiredProperties;
        // Handle any additionalProperties
        ConfigValue cv;
        // Four cases. Boolean false gives null. Boolean true gives a child Schema built from the
        // parent and the keyword name, with no body of its own. An object gives a child built from
        // that object. A missing keyword, or a value that is neither boolean nor object, is
        // treated the same as true.
        if ((cv = schema.asConfigObject().get(Schema.Property.ADDITIONAL_PROPERTIES.toString())) != null) {
            ValueDescriptor<Boolean> additionalPropertiesBooleanDesc;
            if ((additionalPropertiesBooleanDesc = ValueDescriptorFactory
                    .asBoolean(Schema.Property.ADDITIONAL_PROPERTIES.toString(), cv)) != null) {
                if (!additionalPropertiesBooleanDesc.getValue()) {
                    additionalPropertiesSchema = null;
                } else {
                    additionalPropertiesSchema = new Schema(schema, Schema.Property.ADDITIONAL_PROPERTIES.toString());
                }
            } else {
                ValueDescriptor<ConfigObject> additionalPropertiesObjectDesc;
                if ((additionalPropertiesObjectDesc = ValueDescriptorFactory
                        .asConfigObject(Schema.Property.ADDITIONAL_PROPERTIES.toString(), cv)) != null) {
                    additionalPropertiesSchema = new Schema(additionalPropertiesObjectDesc.getValue(), schema,
                            Schema.Property.ADDITIONAL_PROPERTIES.toString());
                } else {
                    additionalPropertiesSchema = new Schema(schema, Schema.Property.ADDITIONAL_PROPERTIES.toString());
                }
            }
        } else {
            additionalPropertiesSchema = new Schema(schema, Schema.Property.ADDITIONAL_PROPERTIES.toString());
        }
        // Handle sampleAdditionalPropertiesTemplate
        ValueDescriptor<String> sampleAdditionalPropertiesTemplateDesc;
        // The template is kept only when asString accepts the value; otherwise the field stays
        // null.
        if (((cv = schema.asConfigObject().get(Schema.Property.SAMPLE_ADDITIONAL_PROPERTIES_TEMPLATE
                .toString())) != null)
                && ((sampleAdditionalPropertiesTemplateDesc = ValueDescriptorFactory.asString(
                        Schema.Property.SAMPLE_ADDITIONAL_PROPERTIES_TEMPLATE.toString(), cv, true)) != null)) {
            sampleAdditionalPropertiesTemplate = sampleAdditionalPropertiesTemplateDesc.getValue();
        } else {
            sampleAdditionalPropertiesTemplate = null;
        }
        // Reused for each pattern entry; it holds the pattern compiled for the current key only.
        Pattern p;
        // Handle any patternProperties
        Map<String, Pattern> patternMap = new LinkedHashMap<String, Pattern>();
        patternPropertiesSchemas = new LinkedHashMap<String, Schema>();
        ValueDescriptor<ConfigObject> patternPropertiesObjectDesc;
        if (((cv = schema.asConfigObject().get(Schema.Property.PATTERN_PROPERTIES.toString())) != null)
                && ((patternPropertiesObjectDesc = ValueDescriptorFactory
                        .asConfigObject(Schema.Property.PATTERN_PROPERTIES.toString(), cv)) != null)) {
            ConfigObject patternPropertiesSchema = patternPropertiesObjectDesc.getValue();
            // For each property in the schema.
            for (Map.Entry<String, ConfigValue> ent : patternPropertiesSchema.entrySet()) {
                try {
                    // Each key is compiled before its value type is checked, so a malformed regex
                    // throws even when the entry would later be skipped. The exception carries the
                    // origin of the entry's value, so the message can name where it came from in
                    // the source.
                    p = Pattern.compile(ent.getKey());
                } catch (Exception e) {
                    throw new InternalErrorException(
                            MessageFormat.format(SchemaMessageBundle.PROPERTIES_PROPERTY_HANDLER_INVALID_PROPERTY_PATTERN,
                                    new ValidatorOrigin(ent.getValue().origin())),
                            e);
                }
                // Entries whose values are not objects are dropped silently, and their patterns
                // are not recorded.
                if (ent.getValue().valueType().equals(ConfigValueType.OBJECT)) {
                    patternMap.put(ent.getKey(), p);
                    // For example, the key ^x- with an object value is stored under ^x- with the
                    // label patternPropertiesName[^x-]. MessageFormat inserts the key as an
                    // argument value and does not parse it, so regex braces in the key do not
                    // break the label.
                    patternPropertiesSchemas.put(ent.getKey(), new Schema((ConfigObject) ent.getValue(), schema,
                            MessageFormat.format("{0}[{1}]", Schema.Property.PATTERN_PROPERTIES.toString(), ent.getKey())));
                }
            }
        }
        // Handle any samplePatternPropertiesTemplates
        samplePatternPropertiesTemplates = new LinkedHashMap<String, String>();
        ValueDescriptor<ConfigObject> samplePatternPropertiesTemplatesDesc;
        if (((cv = schema.asConfigObject().get(Schema.Property.SAMPLE_PATTERN_PROPERTIES_TEMPLATES.toString()))
                != null)
                && ((samplePatternPropertiesTemplatesDesc = ValueDescriptorFactory.asConfigObject(
                        Schema.Property.SAMPLE_PATTERN_PROPERTIES_TEMPLATES.toString(), cv)) != null)) {
            ConfigObject samplePatternProperties = samplePatternPropertiesTemplatesDesc.getValue();
            // For each sample pattern property in the schema.
            for (Map.Entry<String, ConfigValue> ent : samplePatternProperties.entrySet()) {
                // Only STRING values are kept; unwrapped() of a STRING config value is a Java
                // String, so the cast holds.
                if (ent.getValue().valueType().equals(ConfigValueType.STRING)) {
                    samplePatternPropertiesTemplates.put(ent.getKey(), (String) ent.getValue().unwrapped());
                }
            }
        }
        propertiesSchemas = new LinkedHashMap<String, Schema>();
        ValueDescriptor<ConfigObject> propertiesObjectDesc;
        if (((cv = schema.asConfigObject().get(Schema.Property.PROPERTIES.toString())) != null)
                && ((propertiesObjectDesc = ValueDescriptorFactory
                        .asConfigObject(Schema.Property.PROPERTIES.toString(), cv)) != null)) {
            ConfigObject propertiesSchema = propertiesObjectDesc.getValue();
            // For each property in the schema.
            for (Map.Entry<String, ConfigValue> ent : propertiesSchema.entrySet()) {
                // Non-object property definitions are skipped, so such a name has no schema in the
                // result.
                if (ent.getValue().valueType().equals(ConfigValueType.OBJECT)) {
                    propertiesSchemas.put(ent.getKey(), new Schema((ConfigObject) ent.getValue(), schema,
                            MessageFormat.format("{0}[{1}]", Schema.Property.PROPERTIES.toString(), ent.getKey())));
                }
            }
        }
        requiredProperties = new ArrayList<String>();
        ValueDescriptor<List<String>> requiredDesc;
        if (((cv = schema.asConfigObject().get(Schema.Property.REQUIRED.toString())) != null)
                && ((requiredDesc = ValueDescriptorFactory.asStringList(Schema.Property.REQUIRED.toString(), cv))
                        != null)) {
            // Copied into a new ArrayList, so the result does not share the descriptor's list.
            for (String required : requiredDesc.getValue()) {
                requiredProperties.add(required);
            }
        }
        // patternMap goes in as compiledPatterns; the other arguments follow the constructor's
        // parameter order.
        return new PropertiesResult(propertiesSchemas, patternPropertiesSchemas, samplePatternPropertiesTemplates,
                patternMap, additionalPropertiesSchema, sampleAdditionalPropertiesTemplate, requiredProperties);
    }

}
