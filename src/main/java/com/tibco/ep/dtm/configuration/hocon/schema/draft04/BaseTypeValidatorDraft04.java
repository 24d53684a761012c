/*
 * Applies the draft-04 keywords that do not depend on a value's type ($ref, anyOf, allOf, enum,
 * merge, not, oneOf and deprecated) to any configuration value, and appends every finding to the
 * caller's problem list. It has no parent validators and accepts every non-null value as an
 * instance. The boolean and number validators in this package pass it to TypeValidator as their
 * one parent. Sub-schemas are checked by calling back into the Validator, so the schema loader,
 * the reference cycle list and the dynamic scope are shared with the whole recursive walk. anyOf,
 * oneOf and not collect sub-schema problems in private lists and copy them out only when that
 * outcome calls for it.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft04;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaLoader;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.TypeValidator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.ProblemType;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem.SeverityLevel;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptor;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptorFactory;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;

import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Base type validator for the draft-04 schema specification.
 *
 */
public class BaseTypeValidatorDraft04 extends TypeValidator {

	/**
	 * Constructor.
	 */
	protected BaseTypeValidatorDraft04() {

		// An empty parent array ends the chain of validators that the type validators pass to
		// their TypeValidator constructor.
		super(new TypeValidator[0]);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isValidInstance(final ConfigValue configValue) {

		// Past this assertion the result is true for every value, so this validator never rules a
		// value out by its type.
		BasicUtils.assertNotNull("configValue", configValue);

		// Always return true
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void validate(
		final Schema schema,
		final Validator validator,
		final String valueOwnerDesc,
		final ConfigValue configValue,
		final ValidationProblemList problems) {

		BasicUtils.assertNotNull("schema", schema);
		BasicUtils.assertNotNull("validator", validator);
		BasicUtils.assertNotNull("configValue", configValue);
		BasicUtils.assertNotNull("problems", problems);

		getLogger().trace("validating \"{}\" at {} as base type",
			valueOwnerDesc, configValue.origin().description());

		// One descriptor is shared by every keyword check, so all of them report the same origin,
		// owner description and value description.
		final ValueDescriptor<ConfigValue> valueDesc = ValueDescriptorFactory.asConfigValue(valueOwnerDesc, configValue);

		// Problems are appended in this order. Deprecated runs last and still adds its warning
		// when earlier checks have already reported errors.
		validateRef(schema, validator, valueDesc, problems);
		validateAnyOf(schema, validator, valueDesc, problems);
		validateAllOf(schema, validator, valueDesc, problems);
		validateEnum(schema, valueDesc, problems);
		validateMerge(schema, validator, valueDesc, problems);
		validateNot(schema, validator, valueDesc, problems);
		validateOneOf(schema, validator, valueDesc, problems);
		validateDeprecated(schema, valueDesc, problems);
	}

	private void validateRef(
		final Schema schema,
		final Validator validator,
		final ValueDescriptor<ConfigValue> valueDesc,
		final ValidationProblemList problems) {

		final SchemaLoader.ReferenceResult res = validator.getSchemaLoader().getReference(schema);
		// When a schema has no reference, the shared cycle detection list is emptied, so entries
		// gathered along one chain of references do not carry over to later, unrelated references.
		if (res == null) {
			/*
			 * No reference defined in the specified schema; clear the reference cycle detection list (and get out of here)
			 */
			validator.getReferenceCycleDetectList().clear();
			return;
		}

		// resolveReference reports failure by adding errors to problems, not by its return value.
		// A rise in the error count is the only failure signal checked here.
		final int originalErrorCount = problems.getErrorCount();

		final Schema resolvedSchema = validator.getSchemaLoader().resolveReference(res,
			problems, validator.getReferenceCycleDetectList(), validator.getDynamicScope());

		if (problems.getErrorCount() > originalErrorCount) {
			// Reference resolution failed; get out of here...
			return;
		}

		// Re-enters the Validator with the resolved schema and writes straight into the caller's
		// problems.
		validator.validate(valueDesc.getValueOwnerDescription(), valueDesc.getValue(), resolvedSchema, problems);
	}

	private void validateAnyOf(
		final Schema schema,
		final Validator validator,
		final ValueDescriptor<ConfigValue> valueDesc,
		final ValidationProblemList problems) {

		// Alternatives write to a private list, so a value that matches a later alternative is not
		// charged with errors from earlier failed attempts.
		final ValidationProblemList anyOfSchemaProblems = new ValidationProblemList();

		final List<Schema> anyOfSchemas = new AnyOfPropertyHandlerDraft04(validator.getSchemaLoader())
			.handleProperty(schema);
		if (!anyOfSchemas.isEmpty()) {
			for (final Schema anyOfSchema : anyOfSchemas) {
				// The private list keeps growing across alternatives, so each attempt is judged by
				// whether its own pass raised the error count. For example, if the first
				// alternative adds 2 errors and the second leaves the count at 2, the second
				// matched and the method returns. Warnings do not count.
				final int currentErrorCount = anyOfSchemaProblems.getErrorCount();

				validator.validate(valueDesc.getValueOwnerDescription(), valueDesc.getValue(), anyOfSchema, anyOfSchemaProblems);

				if (currentErrorCount == anyOfSchemaProblems.getErrorCount()) {
					// Success!
					return;
				}
			}

			// Did not match any of the given schemas
			problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.AnyOfOperatorInvalid,
				valueDesc.getOrigin(),
				JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),
					ProblemType.AnyOfOperatorInvalid, valueDesc.getValueOwnerDescription(),
					valueDesc.getDescription(), MessageFormat.format(
						SchemaMessageBundle.NO_TYPE_VALIDATOR_ANYOF_OPERATOR_INVALID,
						valueDesc.getValueOwnerDescription()))));

			// On failure, every alternative's errors follow the summary error, so the reader can
			// see why each branch failed.
			problems.addAll(anyOfSchemaProblems);
		}
	}

	private void validateAllOf(
		final Schema schema,
		final Validator validator,
		final ValueDescriptor<ConfigValue> valueDesc,
		final ValidationProblemList problems) {

		final List<Schema> allOfSchemas = new AllOfPropertyHandlerDraft04(validator.getSchemaLoader())
			.handleProperty(schema);
		// allOf adds no summary error. Each failing sub-schema writes its own errors directly to
		// the caller's list, and an empty list does nothing.
		for (final Schema allOfSchema : allOfSchemas) {
			validator.validate(valueDesc.getValueOwnerDescription(), valueDesc.getValue(), allOfSchema, problems);
		}
	}

	private void validateOneOf(
		final Schema schema,
		final Validator validator,
		final ValueDescriptor<ConfigValue> valueDesc,
		final ValidationProblemList problems) {

		final List<Schema> oneOfSchemas = new OneOfPropertyHandlerDraft04(validator.getSchemaLoader())
			.handleProperty(schema);
		// Every alternative is tried even after a match, because a second match is itself a
		// failure. For example, three schemas where the first and third add no errors give
		// nMatches 2 and a "too many" error.
		int nMatches = 0;
		if (!oneOfSchemas.isEmpty()) {
			final ValidationProblemList oneOfSchemaProblems = new ValidationProblemList();
			for (final Schema oneOfSchema : oneOfSchemas) {
				final int currentErrorCount = oneOfSchemaProblems.getErrorCount();

				validator.validate(valueDesc.getValueOwnerDescription(), valueDesc.getValue(), oneOfSchema, oneOfSchemaProblems);

				if (oneOfSchemaProblems.getErrorCount() == currentErrorCount) {
					// This schema applies; keep track of how many have matched
					nMatches++;
				}
			}

			// In this branch the sub-schema errors, including those of the alternatives that did
			// not match, are dropped. Only the no-match branch copies them out.
			if (nMatches > 1) {
				/*
				 * More than one matched schema; invalid...
				 */
				problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.OneOfOperatorInvalid,
					valueDesc.getOrigin(),
					JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),
						ProblemType.OneOfOperatorInvalid, valueDesc.getValueOwnerDescription(),
						valueDesc.getDescription(), MessageFormat.format(
							SchemaMessageBundle.NO_TYPE_VALIDATOR_ONEOF_OPERATOR_INVALID_TOO_MANY,
							valueDesc.getValueOwnerDescription(), oneOfSchemas.size(),
							Integer.valueOf(nMatches)))));
			} else if (nMatches == 0) {
				/*
				 * No matched schemas; invalid...
				 */
				final String msg = MessageFormat.format(SchemaMessageBundle.NO_TYPE_VALIDATOR_ONEOF_OPERATOR_INVALID_NONE,
					valueDesc.getValueOwnerDescription(), Integer.valueOf(oneOfSchemas.size()));
				problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.OneOfOperatorInvalid,
					valueDesc.getOrigin(),
					JSONSchemaSpecificationDraft04.INSTANCE
						.createErrorMessage(schema.asConfigObject(),
							ProblemType.OneOfOperatorInvalid, valueDesc.getValueOwnerDescription(),
							valueDesc.getDescription(), msg)));
				// When nothing matched, the errors of every alternative follow the summary error
				// as its explanation.
				problems.addAll(oneOfSchemaProblems);
			}
		}
	}

	private void validateNot(
		final Schema schema,
		final Validator validator,
		final ValueDescriptor<ConfigValue> valueDesc,
		final ValidationProblemList problems) {

		// A null result means the schema has no usable not keyword, and the check is skipped.
		final Schema notSchema = new NotPropertyHandlerDraft04(validator.getSchemaLoader()).handleProperty(schema);
		if (notSchema != null) {
			/*
			 * Don't add the problems from the "not" schema to the "real" list of problems since we're looking for a problem...
			 */
			final ValidationProblemList thisSchemasProblems = new ValidationProblemList();

			validator.validate(valueDesc.getValueOwnerDescription(), valueDesc.getValue(), notSchema, thisSchemasProblems);

			// Here a clean inner validation is the failure. Only errors count, so a not schema
			// that yields nothing but warnings still rejects the value.
			if (!thisSchemasProblems.hasErrors()) {
				/*
				 * Did NOT have any problems; error!
				 */
				problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.NotOperatorInvalid,
					valueDesc.getOrigin(),
					JSONSchemaSpecificationDraft04.INSTANCE
						.createErrorMessage(schema.asConfigObject(),
							ProblemType.NotOperatorInvalid, valueDesc.getValueOwnerDescription(),
							valueDesc.getDescription(), MessageFormat.format(
								SchemaMessageBundle.NO_TYPE_VALIDATOR_NOT_OPERATOR_INVALID,
								valueDesc.getValueOwnerDescription()))));
			}
		}
	}

	private void validateMerge(
		final Schema schema,
		final Validator validator,
		final ValueDescriptor<ConfigValue> valueDesc,
		final ValidationProblemList problems) {

		// The handler receives the caller's problem list, so errors it reports while building the
		// merged schema land there directly. A null result skips validation.
		final Schema mergedSchema = new MergePropertyHandlerDraft04(validator.getSchemaLoader())
			.handleProperty(schema, problems);
		if (mergedSchema != null) {
			validator.validate(valueDesc.getValueOwnerDescription(), valueDesc.getValue(), mergedSchema, problems);
		}
	}

	private void validateEnum(
		final Schema schema,
		final ValueDescriptor<ConfigValue> valueDesc,
		final ValidationProblemList problems) {

		// A null result means the schema declares no enum.
		final Set<ConfigValue> enums = JSONSchemaSpecificationDraft04.INSTANCE
			.getSchemaEnumeratedValues(schema.asConfigObject());
		if (enums != null) {
			// Builds the quoted list of allowed values for the error message, for example "a",
			// "b".
			final StringBuilder sb = new StringBuilder();
			boolean first = true;
			boolean matched = false;
			for (final ConfigValue enumValue : enums) {
				if (first) {
					first = false;
				} else {
					sb.append(", ");
				}

				sb.append('\"');
				sb.append(enumValue.unwrapped());
				sb.append('\"');

				// Values are matched on their unwrapped Java objects with Objects.equals, so the
				// string "1" never matches the number 1. The loop breaks on a match, which leaves
				// the list incomplete, but the list is only used when nothing matched.
				if (Objects.equals(enumValue.unwrapped(), valueDesc.getValue().unwrapped())) {
					matched = true;
					break;
				}
			}

			// An empty enum set never matches, so any value fails with an empty list of allowed
			// values.
			if (!matched) {
				problems.add(new ValidationProblem(SeverityLevel.Error, ProblemType.EnumInvalid,
					valueDesc.getOrigin(),
					JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),
						ProblemType.EnumInvalid, valueDesc.getValueOwnerDescription(),
						valueDesc.getDescription(), MessageFormat.format(
							SchemaMessageBundle.NO_TYPE_VALIDATOR_ENUM_INVALID,
							valueDesc.getValueOwnerDescription(), valueDesc.getDescription(),
							sb))));
			}
		}

	}

	private void validateDeprecated(
		final Schema schema,
		final ValueDescriptor<ConfigValue> valueDesc,
		final ValidationProblemList problems) {

		final String deprecatedInfo;
		// Deprecation is reported as a warning, so it does not raise the error counts that the
		// anyOf, oneOf and not checks rely on.
		if ((deprecatedInfo = JSONSchemaSpecificationDraft04.INSTANCE
			.getSchemaDeprecatedIndicator(schema.asConfigObject())) != null) {

			problems.add(new ValidationProblem(SeverityLevel.Warning, ProblemType.DeprecatedProperty,
				valueDesc.getOrigin(),
				JSONSchemaSpecificationDraft04.INSTANCE.createErrorMessage(schema.asConfigObject(),
					ProblemType.DeprecatedProperty, valueDesc.getValueOwnerDescription(),
					valueDesc.getDescription(), MessageFormat.format(
						SchemaMessageBundle.NO_TYPE_VALIDATOR_DEPRECATED_PROPERTY,
						valueDesc.getValueOwnerDescription(), deprecatedInfo))));
		}

	}
}
