/*
 * Builds one schema from the members listed under a schema's "merge" keyword. handleProperty has
 * processMergeMembers flatten the members into an ordered list. That pass follows each member's
 * $ref and nested "merge" depth first, so whatever a member draws on is listed before the member
 * itself, and it rewrites the remaining $ref values to qualified form. The list is then folded
 * with withFallback, so later entries win on conflicting keys, and the result is loaded into the
 * loader under a child ID. The reference cycle list and the dynamic scope stack are shared by all
 * the recursive calls on one handler instance.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.ApplicatorHelpers;
import com.tibco.ep.dtm.configuration.hocon.schema.JSONSchemaSpecification;
import com.tibco.ep.dtm.configuration.hocon.schema.JSONSchemaSpecificationFactory;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaLoader;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaReference;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidatorOrigin;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;
import com.typesafe.config.ConfigValueType;

import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;

class MergePropertyHandlerDraft04 {

	final SchemaLoader schemaLoader;

	/**
	 * Passed to resolveReference for each $ref hop and cleared whenever a member without $ref is
	 * processed, so it only spans a run of consecutive references.
	 */
	final List<SchemaReference> referenceCycleDetectList = new ArrayList<>();
	
	/**
	 * Stack of the merge members being processed, with the innermost on top; each member is pushed
	 * on entry and popped after it joins the list, and the stack is passed to resolveReference.
	 */
	final Deque<Schema> dynamicScope = new ArrayDeque<>();
	
	MergePropertyHandlerDraft04(SchemaLoader schemaLoader) {
		this.schemaLoader = schemaLoader;
	}

	SchemaLoader getSchemaLoader() {
		return schemaLoader;
	}

	Schema handleProperty(Schema schema, ValidationProblemList problems) {

		BasicUtils.assertNotNull("schema", schema);
		BasicUtils.assertNotNull("problems", problems);
		
		// The list may already hold earlier problems, so only growth past this count counts as
		// failure of this call.
		int originalProblemCount = problems.size();

		ConfigObject mergedSchemaConfigObject = ConfigFactory.empty().root();

		JSONSchemaSpecification parentSpec = JSONSchemaSpecificationFactory.getSpecification(schema.getMetaSchemaID());

		List<Schema> mergeSchemas = ApplicatorHelpers.createSchemaListForApplicatorPropertyValue(JSONSchemaSpecificationDraft04.INSTANCE, schemaLoader,
			schema, "merge");

		if (mergeSchemas.size() > 0) {

			List<Schema> mergeList = new ArrayList<>();

			processMergeMembers(mergeSchemas, problems, mergeList, parentSpec);
			
			// A spec mismatch or any problem added while flattening aborts the merge with null;
			// the problems stay in the list for the caller.
			if (problems.size() > originalProblemCount) {
				return (null);
			}
			// Each member takes the accumulated object as its fallback, so later members override
			// earlier ones. Example: [A{type:string}, B{type:integer}] yields type integer, while
			// nested objects under the same key are merged key by key.
			for (Schema mergeMember: mergeList) {
				mergedSchemaConfigObject = mergeMember.asConfigObject().withFallback(mergedSchemaConfigObject);
			}
			
			// The merged schema gets the parent's ID extended by a "merge" child reference.
			SchemaReference mergedSchemaID = schema.getID().createChildReference("merge");

			Schema mergedSchema = parentSpec.createSchema(mergedSchemaConfigObject, mergedSchemaID);
			
			schemaLoader.load(mergedSchema);

			return (mergedSchema);
		} else {
			// No merge members at all also yields null.
			return (null);
		}
	}

	/**
	 * Adds each member to mergeList only after recursing into its $ref target and its own nested
	 * merge members, so those come earlier and lose to the member in the fold.
	 */
	private void processMergeMembers(List<Schema> mergeSchemas, ValidationProblemList problems,
			List<Schema> mergeList, JSONSchemaSpecification parentSpec) {
		for (Schema mergeMemberSchema : mergeSchemas) {
			dynamicScope.push(mergeMemberSchema);
			JSONSchemaSpecification spec = JSONSchemaSpecificationFactory.getSpecification(mergeMemberSchema.getMetaSchemaID());
			// A member whose meta-schema maps to a different specification than the parent is
			// reported as an error but still processed, so one pass collects every mismatch.
			if (!spec.equals(parentSpec)) {
				problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error, ValidationProblem.ProblemType.SchemaInvalid,
						new ValidatorOrigin(mergeMemberSchema.asConfigObject().origin()),
						MessageFormat.format(SchemaMessageBundle.MERGE_SCHEMA_SPEC_MISMATCH, mergeMemberSchema.getID(), spec, parentSpec)));
			}
			SchemaLoader.ReferenceResult res = schemaLoader.getReference(mergeMemberSchema);
			if (res != null) {
				// The referenced schema is flattened first, so its keys sit earlier in the list
				// and the member's own keys override them.
				Schema referencedSchema = schemaLoader.resolveReference(res, problems, referenceCycleDetectList, dynamicScope);
				if (referencedSchema != null) {
					processMergeMembers(Arrays.asList(referencedSchema), problems, mergeList, parentSpec);
				}
				// $ref is dropped because its target has already been placed ahead of this member.
				mergeMemberSchema = spec.createSchema(mergeMemberSchema.asConfigObject().withoutKey("$ref"), mergeMemberSchema.getID());
			}
			else {
				// A member with no reference ends any chain of $ref hops being tracked.
				referenceCycleDetectList.clear();
			}
			// Qualifies $ref values still nested inside the member, since the top-level one was
			// removed above.
			mergeMemberSchema = qualifyReferences(mergeMemberSchema);
			List<Schema> mergeSubSchemas = ApplicatorHelpers.createSchemaListForApplicatorPropertyValue(
					JSONSchemaSpecificationDraft04.INSTANCE, schemaLoader, mergeMemberSchema, "merge");
			if (mergeSubSchemas.size() > 0) {
				processMergeMembers(mergeSubSchemas, problems, mergeList, parentSpec);
				// Nested members are already listed before this one, so the merge key is stripped
				// and the combined schema carries none.
				mergeMemberSchema = spec.createSchema(mergeMemberSchema.asConfigObject().withoutKey("merge"), mergeMemberSchema.getID());
			}
			mergeList.add(mergeMemberSchema);
			dynamicScope.pop();
		}
	}
	
	/**
	 * If the schema itself has a $ref, only that value is qualified and the object is returned
	 * without descending. Otherwise every object value, and every object inside a list value, is
	 * qualified recursively, each created as a schema under the parent's ID.
	 */
	private Schema qualifyReferences(Schema schema) {

		JSONSchemaSpecification spec = JSONSchemaSpecificationFactory.getSpecification(schema.getMetaSchemaID());

		Schema qualifiedSchema = qualifyReference(schema);

		// qualifyReference hands back the same instance when there is no $ref, so a different
		// instance means it rewrote one.
		if (qualifiedSchema != schema) {
			return (qualifiedSchema);
		}

		ConfigObject qualifiedSchemaConfigObject = qualifiedSchema.asConfigObject();
		
		for (Map.Entry<String, ConfigValue> propEnt : qualifiedSchemaConfigObject.entrySet()) {
			ConfigValue propValue = propEnt.getValue();
			if (propValue.valueType().equals(ConfigValueType.OBJECT)) {
				Schema qualifiedPropSchema = qualifyReferences(spec.createSchema(propValue, qualifiedSchema.getID()));
				qualifiedSchemaConfigObject = qualifiedSchemaConfigObject.withValue(propEnt.getKey(), qualifiedPropSchema.asConfigObject())
						.withOrigin(qualifiedSchemaConfigObject.origin());
			} else if (propValue.valueType().equals(ConfigValueType.LIST)) {
				boolean modified = false;
				List<ConfigValue> qualifiedList = new ArrayList<>();
				for (ConfigValue memValue: (ConfigList) propValue) {
					if (memValue.valueType().equals(ConfigValueType.OBJECT)) {
						Schema memSchema = spec.createSchema(memValue, qualifiedSchema.getID());
						Schema qualifiedMemSchema = qualifyReferences(memSchema);
						if (qualifiedMemSchema != memSchema) {
							modified = true;
						}
						qualifiedList.add(qualifiedMemSchema.asConfigObject());
					}
					else {
						qualifiedList.add(memValue);
					}
				}
				// The list is rebuilt and replaced when it contains at least one object member;
				// lists holding only scalars are left untouched.
				if (modified) {
					qualifiedSchemaConfigObject = qualifiedSchemaConfigObject
							.withValue(propEnt.getKey(), ConfigValueFactory.fromIterable(qualifiedList)
							.withOrigin(qualifiedSchemaConfigObject.origin()));
				}
			}
		}
		
		return (spec.createSchema(qualifiedSchemaConfigObject, qualifiedSchema.getID()));
	}

	/**
	 * Replaces the $ref string with the qualified reference the loader reports, giving the new
	 * value the reference's origin while the object keeps its own; without a $ref the same
	 * instance is returned, which qualifyReferences relies on.
	 */
	private Schema qualifyReference(Schema schema) {

		SchemaLoader.ReferenceResult res = schemaLoader.getReference(schema);

		if (res == null) {
			return (schema);
		}

		SchemaReference qualifiedRef = res.getRefDesc().getValue();

		ConfigObject modifiedSchema = schema.asConfigObject().withValue("$ref", ConfigValueFactory
				.fromAnyRef(qualifiedRef.toString()).withOrigin(res.getRefDesc().getOrigin().toHOCONOrigin()))
				.withOrigin(schema.asConfigObject().origin());

		return (JSONSchemaSpecificationDraft04.INSTANCE.createSchema(modifiedSchema, schema.getID()));
	}
}
