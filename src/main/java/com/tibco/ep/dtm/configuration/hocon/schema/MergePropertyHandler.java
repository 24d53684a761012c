package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;
import com.typesafe.config.ConfigValueType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Schema helper class for handling "merge" schema property.
 * Recursive "merge" schemas are inter-mixed with sub-"merge" schemas to form a single combined merge schema.
 * <p>
 * The merge array is a collection of schemas.
 * A merge array member schema can itself contain a "merge" property.
 * So, a left to right, depth first analysis of the first level "merge" array schemas is required to construct a single
 * "merge" property/property/array to handle all the "merge" members.
 * References to other schemas are qualified to fully define reference location.
 * </P>
 * <p>
 * A new synthetic schema is created from all the merge array members and is returned as the result of parsing the
 * "merge" property.
 * A merge member schema can override a previous merge member schema so a 'withFallback' approach is used to construct
 * the synthetic 'merge' schema.
 * Construction of the synthetic merge schema preserves the schema member order but later merge members take
 * preference over earlier member(s).
 * </p>
 */
class MergePropertyHandler extends SchemaConsumer {

	/**
	 * Merge schema property handler constructor, initialise instance from parent state.
	 * 
	 * @param schemaLoader the schema loader
	 */
	MergePropertyHandler(final SchemaLoader schemaLoader) {
		super(schemaLoader);
	}

	/**
	 * Merge property handler that returns result of combining all the first level "merge" property schemas.
	 * Returns null if there are no "merge" property schemas to combine.
	 * 
	 * @param schema the schema containing "merge" property schemas.
	 * @param problems problems recorded during validation
	 */
	@SuppressWarnings("nls")
	Schema handleProperty(final Schema schema, final ValidationProblemList problems) {
		BasicUtils.assertNotNull("schema", schema);
		BasicUtils.assertNotNull("problems", problems);
		// Starts from an empty object, so a "merge" array with no members yields an empty
		// synthetic schema rather than null.
		ConfigObject mergedSchemaConfigObject = Schema.EMPTY_SCHEMA_CONFIG_OBJECT;
		ConfigValue value;
		ValueDescriptor<List<ConfigObject>> schemaArrayDesc;
		if (((value = schema.asConfigObject().get(Schema.Property.MERGE.toString())) != null) &&
			((schemaArrayDesc = ValueDescriptorFactory.asConfigObjectList(Schema.Property.MERGE.toString(), value)) != null)) {
			List<Schema> mergeList = new ArrayList<>();
			// Depth-first, left to right, so the flat list keeps source order and nested members
			// appear where their enclosing member stood.
			addToMergeList(schemaArrayDesc.getValue(), problems, mergeList, schema);

			// Combine ALL the 'merge' members.
			for (Schema mergeMember : mergeList) {
				// withFallback keeps the current member's keys and fills gaps from what was merged
				// before, so later members win. With members {type: string, default: a} then
				// {type: number}, the result is {type: number, default: a}.
				mergedSchemaConfigObject = mergeMember.asConfigObject().withFallback(mergedSchemaConfigObject);
			}
			return new Schema(mergedSchemaConfigObject, schema, Schema.Property.MERGE.toString());
		}
		return null;		// No "merge" property to analyse.
	}

	/**
	 * Recursive method that flattens a possible tree-like construction of "merge" properties to a flat merge list with all qualified references.
	 * 
	 * @param mergeSchemas list of merge schemas to process.
	 * @param problems problems recorded during validation
	 * @param mergeList list of first level 'merge' member schemas.
	 * @param parentSchema Context schema "merge" was contained in.
	 */
	@SuppressWarnings("nls")
	private void addToMergeList(final List<ConfigObject> mergeSchemas, final ValidationProblemList problems, final List<Schema> mergeList, final Schema parentSchema) {
		for (ConfigObject mergeMemberConfigObject : mergeSchemas) {
			// The parent schema is the context, so references in the member are resolved against
			// the scope that held the "merge" property.
			Schema mergeMemberSchema = new Schema(mergeMemberConfigObject, parentSchema, Schema.Property.MERGE.toString());
			ValueDescriptor<SchemaReference> refDesc = getSchemaLoader().getReference(mergeMemberSchema, problems);
			Schema resolvedSchema;

			if (refDesc == null) {
				resolvedSchema = mergeMemberSchema;			// No reference to resolve so use original schema.
			} else {
				// Each member's resolution starts with its own new empty list.
				resolvedSchema = getSchemaLoader().resolveReference(mergeMemberSchema, problems, new ArrayList<>());
			}
			// Qualification happens after resolution, so references inside the resolved schema
			// carry their full location once the member is moved into the synthetic schema under a
			// different parent.
			resolvedSchema = qualifyReferences(resolvedSchema, problems);			// Now qualify ALL the references for this merge list member.

			ConfigValue value;
			ValueDescriptor<List<ConfigObject>> mergeSubList;
			// A member that holds its own "merge" array is replaced by that array's flattened
			// members; its other properties are not added to the list.
			if (((value = resolvedSchema.asConfigObject().get(Schema.Property.MERGE.toString())) != null) &&
				((mergeSubList = ValueDescriptorFactory.asConfigObjectList(Schema.Property.MERGE.toString(), value)) != null)) {
				// Recursively process sub-"merge" array schemas.
				addToMergeList(mergeSubList.getValue(), problems, mergeList, parentSchema);
			} else {
				mergeList.add(resolvedSchema);		// No sub-"merge" array so add resolved schema to merge member list.
			}
		}
	}

	/**
	 * Modify the configuration object representation of a schema so that all "$ref" references are qualified with a scope URI. 
	 * <p>
	 * Only properties with a qualifiable "$ref" value are modified.
	 * Handles recursive composite structure configuration objects say from schema "array items" or "properties".
	 * Returns a new schema instance.
	 * </p>
	 * 
	 * @param schema schema containing properties with possibly qualifiable "$ref" property values. 
	 * @param problems problems recorded during validation.
	 * @return new schema instance with qualified references.
	 */
	@SuppressWarnings("nls")
	private Schema qualifyReferences(Schema schema, final ValidationProblemList problems) {
		// A schema that is itself a "$ref" is qualified and returned as is; its other properties
		// are not descended into.
		Schema qualifiedSchema = qualifyReference(schema, problems);
		if (qualifiedSchema != schema) {
			return qualifiedSchema;
		}
		ConfigObject qualifiedSchemaConfigObject = qualifiedSchema.asConfigObject();
		for (Map.Entry<String, ConfigValue> propEnt : qualifiedSchemaConfigObject.entrySet()) {
			ConfigValue propValue = propEnt.getValue();

			// Object-valued properties are treated as sub-schemas and qualified recursively.
			if (propValue.valueType().equals(ConfigValueType.OBJECT)) {		// Is this a schema sub-schema (eg properties)?
				Schema qualifiedPropSchema = qualifyReferences(
					new Schema((ConfigObject) propValue, qualifiedSchema, Schema.Property.MERGE.toString()),
					problems);
				// Config objects are immutable, so the rewritten object is reassigned; the
				// original origin is kept so problems still point at the source location.
				qualifiedSchemaConfigObject = qualifiedSchemaConfigObject.withValue(propEnt.getKey(),
					qualifiedPropSchema.asConfigObject()).withOrigin(qualifiedSchemaConfigObject.origin());
			} else if (propValue.valueType().equals(ConfigValueType.LIST)) {		// Is this property value a schema sub-list (eg array items)?
				boolean modified = false;
				List<ConfigValue> qualifiedList = new ArrayList<>();
				// Only object members of a list are treated as schemas.
				for (ConfigValue memValue : (ConfigList) propValue) {
					if (memValue.valueType().equals(ConfigValueType.OBJECT)) {
						Schema memSchema = new Schema((ConfigObject) memValue, qualifiedSchema, Schema.Property.MERGE.toString());
						Schema qualifiedMemSchema = qualifyReferences(memSchema, problems);
						if (qualifiedMemSchema != memSchema) {
							modified = true;
						}
						qualifiedList.add(qualifiedMemSchema.asConfigObject());
					} else {
						// Scalar members, such as names in a list of strings, are copied
						// unchanged.
						qualifiedList.add(memValue);		// Move non-object value across unchanged.
					}
				}
				if (modified) {
					qualifiedSchemaConfigObject = qualifiedSchemaConfigObject.withValue(propEnt.getKey(),
						ConfigValueFactory.fromIterable(qualifiedList).withOrigin(qualifiedSchemaConfigObject.origin()));
				}
			}
		}
		// The rebuilt schema keeps the resolution scope of the schema being qualified.
		return new Schema(qualifiedSchemaConfigObject, qualifiedSchema.getResolutionScope(), Schema.Property.MERGE.toString());
	}

	/**
	 * Qualify a schema with a "$ref" property.
	 * If the supplied schema has a "$ref" property and the reference is qualifiable then an updated schema is returned
	 * with the qualified reference. Otherwise, supplied schema is returned.
	 * 
	 * @param schema the schema with possible "$ref" property.
	 * @param problems problems detected during analysis.
	 * @return If qualifiable "$ref" found, new schema instance with qualified "$ref" else supplied schema.
	 */
	private Schema qualifyReference(final Schema schema, final ValidationProblemList problems) {
		// A null descriptor means the schema has no "$ref" property.
		ValueDescriptor<SchemaReference> refDesc = getSchemaLoader().getReference(schema, problems);
		if (refDesc == null) {
			return schema;
		}
		SchemaReference qualifiedRef = refDesc.getValue();
		// The qualified reference text replaces "$ref", keeping the origin of the original "$ref"
		// value and of the enclosing object.
		ConfigObject modifiedSchema = schema.asConfigObject().withValue(
			Schema.Property.REF.toString(),
			ConfigValueFactory.fromAnyRef(qualifiedRef.toString()).withOrigin(refDesc.getOrigin().toHOCONOrigin())).withOrigin(schema.asConfigObject().origin());
		return new Schema(modifiedSchema, schema.getResolutionScope(), Schema.Property.MERGE.toString());
	}
}
