package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.draft06.ObjectPropertiesHandlerDraft06;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;
import com.typesafe.config.ConfigValueType;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Generates a sample configuration of a configuration class from its schema.
 * <p>
 * Each property takes its schema's {@code sampleValue}, else (for an object that is not marked
 * {@code sampleNoDescend}) a sample of its own properties, else its {@code default}, else its first
 * {@code examples} entry, else its first enumerated value, else a plain value of its type. A schema
 * that is already being expanded further up is not expanded again, so recursive schemas end.
 */
public class SampleGenerator {

	/**
	 * Which properties a sample holds.
	 */
	public enum GenerateBehavior {
		/** the required properties only, recursively */
		REQUIRED_ONLY,
		/** all properties, with one entry for each sample template key */
		ALL,
		/** the properties of {@link #ALL} whose values differ from their defaults */
		NON_DEFAULT
	}

	private static final String DEFAULT_CONFIG_CLASS_NAME = "SampleConfig"; //$NON-NLS-1$

	private final SchemaNavigator navigator;
	private final String configClassName;

	/**
	 * @param navigator navigator whose root schema is the configuration class's schema
	 * @param configClassName the configuration class name, or null if unknown
	 */
	public SampleGenerator(SchemaNavigator navigator, String configClassName) {
		this.navigator = navigator;
		this.configClassName = configClassName;
	}

	/**
	 * @param requiredOnly whether the sample holds only the required properties, or all of them
	 * @return the sample configuration
	 */
	public Config getSampleConfig(boolean requiredOnly) {
		return getSampleConfig(requiredOnly ? GenerateBehavior.REQUIRED_ONLY : GenerateBehavior.ALL);
	}

	/**
	 * @param generateBehavior which properties the sample holds
	 * @return the sample configuration
	 */
	public Config getSampleConfig(GenerateBehavior generateBehavior) {
		BasicUtils.assertNotNull("generateBehavior", generateBehavior); //$NON-NLS-1$
		Schema root = navigator.getRootSchema();
		ConfigValue sample = (root == null) ? null : sample(root, generateBehavior, new HashSet<>());
		return (sample instanceof ConfigObject) ? ((ConfigObject) sample).toConfig() : ConfigFactory.empty();
	}

	/**
	 * Writes a sample configuration as HOCON text.
	 *
	 * @param requiredOnly whether the sample holds only the required properties, or all of them
	 * @param options how to render the sample
	 * @param writer where to write
	 * @throws IOException if writing fails
	 */
	public void getSampleConfig(boolean requiredOnly, ConfigRenderer.RenderOptions options, Writer writer) throws IOException {
		new ConfigRenderer(navigator).render(getSampleConfig(requiredOnly),
			(configClassName == null) ? DEFAULT_CONFIG_CLASS_NAME : configClassName, options, writer);
	}

	/**
	 * @return the sample of a schema, or null if it gives none
	 */
	private ConfigValue sample(Schema schema, GenerateBehavior behavior, Set<SchemaReference> descent) {
		Schema resolved = resolveReferences(schema);
		if (resolved == null || !descent.add(resolved.getID())) {
			return null;
		}
		try {
			ConfigObject schemaObject = resolved.asConfigObject();
			ConfigValue value = schemaObject.get(JSONSchemaSpecification.METADATA_PROP_SAMPLE_VALUE);
			if (value == null && isObject(resolved) && !Boolean.TRUE.equals(unwrapped(schemaObject, JSONSchemaSpecification.METADATA_PROP_SAMPLE_NO_DESCEND))) {
				return sampleObject(resolved, behavior, descent);
			}
			ConfigValue defaultValue = schemaObject.get(JSONSchemaSpecification.METADATA_PROP_DEFAULT);
			if (value == null) {
				value = defaultValue;
			}
			if (value == null) {
				value = first(schemaObject.get(JSONSchemaSpecification.METADATA_PROP_EXAMPLES));
			}
			if (value == null) {
				Set<ConfigValue> enums = JSONSchemaSpecificationFactory.getSpecification(resolved.getMetaSchemaID())
					.getSchemaEnumeratedValues(schemaObject);
				value = (enums == null || enums.isEmpty()) ? null : enums.iterator().next();
			}
			if (behavior == GenerateBehavior.NON_DEFAULT && isDefault(schemaObject, value)) {
				return null;
			}
			// a fresh value, without the schema's origin and comments
			return ConfigValueFactory.fromAnyRef((value == null) ? plainValue(resolved.getTypes()) : value.unwrapped());
		} finally {
			descent.remove(resolved.getID());
		}
	}

	private ConfigValue sampleObject(Schema schema, GenerateBehavior behavior, Set<SchemaReference> descent) {
		var props = new ObjectPropertiesHandlerDraft06(navigator.getSchemaLoader()).handleProperty(schema);
		ConfigObject result = ConfigFactory.empty().root();
		Map<String, Schema> propertySchemas = props.getPropertiesSchemas();
		Iterable<String> names = (behavior == GenerateBehavior.REQUIRED_ONLY) ? props.getRequiredProperties() : propertySchemas.keySet();
		for (String name : names) {
			result = withSample(result, name, propertySchemas.get(name), behavior, descent);
		}
		if (behavior != GenerateBehavior.REQUIRED_ONLY) {
			if (props.getSampleAdditionalPropertiesTemplate() != null) {
				result = withSample(result, props.getSampleAdditionalPropertiesTemplate(), props.getAdditionalPropertiesSchema(), behavior, descent);
			}
			for (Map.Entry<String, String> template : props.getSamplePatternPropertiesTemplates().entrySet()) {
				result = withSample(result, template.getValue(), props.getPatternPropertiesSchemas().get(template.getKey()), behavior, descent);
			}
		}
		return (behavior == GenerateBehavior.NON_DEFAULT && result.isEmpty()) ? null : result;
	}

	private ConfigObject withSample(ConfigObject object, String key, Schema schema, GenerateBehavior behavior, Set<SchemaReference> descent) {
		ConfigValue value = (schema == null) ? null : sample(schema, behavior, descent);
		return (value == null) ? object : object.withValue(key, value);
	}

	/**
	 * @return the schema that a chain of references leads to, or null if it cannot be resolved
	 */
	private Schema resolveReferences(Schema schema) {
		SchemaLoader loader = navigator.getSchemaLoader();
		List<SchemaReference> cycleDetect = new ArrayList<>();
		SchemaLoader.ReferenceResult ref;
		while (schema != null && (ref = loader.getReference(schema)) != null) {
			schema = loader.resolveReference(ref, new ValidationProblemList(), cycleDetect, navigator.getDynamicScope());
		}
		return schema;
	}

	/**
	 * @return whether a value equals the default that its schema gives
	 */
	static boolean isDefault(ConfigObject schemaObject, ConfigValue value) {
		ConfigValue defaultValue = schemaObject.get(JSONSchemaSpecification.METADATA_PROP_DEFAULT);
		return value != null && defaultValue != null && Objects.equals(value.unwrapped(), defaultValue.unwrapped());
	}

	private static boolean isObject(Schema schema) {
		List<Schema.Type> types = schema.getTypes();
		return (types == null) ? schema.asConfigObject().containsKey("properties") : types.contains(Schema.Type.OBJECT); //$NON-NLS-1$
	}

	private static Object unwrapped(ConfigObject object, String key) {
		ConfigValue value = object.get(key);
		return (value == null) ? null : value.unwrapped();
	}

	private static ConfigValue first(ConfigValue list) {
		return (list == null || list.valueType() != ConfigValueType.LIST || ((ConfigList) list).isEmpty()) ? null : ((ConfigList) list).get(0);
	}

	private static Object plainValue(List<Schema.Type> types) {
		if (types == null || types.isEmpty()) {
			return null;
		}
		return switch (types.get(0)) {
			case STRING -> ""; //$NON-NLS-1$
			case INTEGER, NUMBER, INTEGER_WITH_UNIT_SUFFIX -> 0;
			case BOOLEAN -> false;
			case ARRAY -> Collections.emptyList();
			case OBJECT -> Collections.emptyMap();
			case NULL -> null;
		};
	}
}
