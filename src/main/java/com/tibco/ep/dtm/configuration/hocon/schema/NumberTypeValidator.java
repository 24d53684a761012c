/*
 * Validates a HOCON config value as a number against the schema's maximum, minimum and multipleOf
 * keywords, adding one Error problem for each bound it breaks. The value is first converted to a
 * BigDecimal. When that conversion returns null, none of the numeric checks run, but the
 * base-class validation still runs afterwards. Each check reads its own keyword from the schema
 * object and is skipped when the keyword is absent or cannot be read as the expected type.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigValue;

import java.math.BigDecimal;
import java.text.MessageFormat;

/** Type validator for numbers.
 */

class NumberTypeValidator extends NoTypeValidator
{
  /** Create a NumberTypeValidator.
   * @param schema The schema to validate against.
   * @param validator The validator.
   */
  NumberTypeValidator(Schema schema,
                      Validator validator)
  {
    super(schema, validator);
  }

  @Override
  void validate(String valueOwnerDesc,
                ConfigValue configValue,
                ValidationProblemList problems)
  {
    BasicUtils.assertNotNull("configValue", configValue);
    BasicUtils.assertNotNull("problems", problems);

    DEBUG_LOGGER.trace("validating \"{}\" at {} as number",
                       valueOwnerDesc,
                       configValue.origin().description());

    // The schema and problem list are passed so the factory can handle values that are not
    // numbers; a null result means there is no usable number to range-check.
    ValueDescriptor<BigDecimal> valueDesc = ValueDescriptorFactory.asBigDecimal(valueOwnerDesc, configValue, getSchema(), problems);
    // The three checks are independent, so a value can collect a too-big or too-small problem and
    // a not-multiple problem in the same pass.
    if (valueDesc != null) {
      validateNumberMaximum(valueDesc, problems);
      validateNumberMinimum(valueDesc, problems);
      validateNumberMultipleOf(valueDesc, problems);
    }

    // This runs even when the conversion returned null, so any keywords handled by the base class
    // are still checked for non-numeric values.
    super.validate(valueOwnerDesc, configValue, problems);
  }

  private void validateNumberMaximum(ValueDescriptor<BigDecimal> valueDesc,
                                     ValidationProblemList problems)
  {
    ConfigValue cv;
    ValueDescriptor<BigDecimal> maxDesc;
    // The assignment inside the condition short-circuits: when maximum is absent or not a number,
    // the whole check is skipped and nothing is reported.
    if (((cv = getSchema().asConfigObject().get(Schema.Property.MAXIMUM.toString())) != null) &&
        ((maxDesc = ValueDescriptorFactory.asBigDecimal(Schema.Property.MAXIMUM.toString(), cv)) != null))
    {
      // The default is inclusive, and exclusiveMaximum is only consulted when a maximum exists; a
      // non-boolean exclusiveMaximum also leaves it inclusive.
      boolean exclusive = false;
      ValueDescriptor<Boolean> exMaxDesc;
      if (((cv = getSchema().asConfigObject().get(Schema.Property.EXCLUSIVE_MAXIMUM.toString())) != null) &&
          ((exMaxDesc = ValueDescriptorFactory.asBoolean(Schema.Property.EXCLUSIVE_MAXIMUM.toString(), cv)) != null))
      {
        exclusive = exMaxDesc.getValue();
      }

      // BigDecimal.compareTo ignores scale, so a value of 5.0 against a maximum of 5 compares as
      // equal.
      int compare = valueDesc.getValue().compareTo(maxDesc.getValue());
      // With maximum 10 and value 10, compare is 0, so this passes when inclusive but fails when
      // exclusive; a value of 10.5 fails in both cases.
      if ((exclusive && (compare >= 0)) ||
          (!exclusive && (compare > 0)))
      {
        problems.add(new ValidationProblem(
          ValidationProblem.SeverityLevel.Error,
          ValidationProblem.ProblemType.NumberTooBig,
          valueDesc.getOrigin(),
          createErrorMessage(valueDesc,
                             ValidationProblem.ProblemType.NumberTooBig,
                             MessageFormat.format((exclusive ? SchemaMessageBundle.NUMBER_TYPE_VALIDATOR_NUMBER_TOO_BIG_LT : SchemaMessageBundle.NUMBER_TYPE_VALIDATOR_NUMBER_TOO_BIG_LE),
                                                    valueDesc.getValueOwnerDescription(),
                                                    valueDesc.getDescription(),
                                                    maxDesc.getValue()))));
      }
    }
  }

  private void validateNumberMinimum(ValueDescriptor<BigDecimal> valueDesc,
                                     ValidationProblemList problems)
  {
    ConfigValue cv;
    ValueDescriptor<BigDecimal> minDesc;
    if (((cv = getSchema().asConfigObject().get(Schema.Property.MINIMUM.toString())) != null) &&
        ((minDesc = ValueDescriptorFactory.asBigDecimal(Schema.Property.MINIMUM.toString(), cv)) != null))
    {
      boolean exclusive = false;
      ValueDescriptor<Boolean> exMinDesc;
      if (((cv = getSchema().asConfigObject().get(Schema.Property.EXCLUSIVE_MINIMUM.toString())) != null) &&
          ((exMinDesc = ValueDescriptorFactory.asBoolean(Schema.Property.EXCLUSIVE_MINIMUM.toString(), cv)) != null))
      {
        // A non-boolean exclusiveMinimum is ignored, which keeps the inclusive default.
        exclusive = exMinDesc.getValue();
      }

      int compare = valueDesc.getValue().compareTo(minDesc.getValue());
      // With minimum 0 and value 0, compare is 0, so this passes when inclusive and fails when
      // exclusive; -0.1 fails in both cases.
      if ((exclusive && (compare <= 0)) ||
          (!exclusive && (compare < 0)))
      {
        problems.add(new ValidationProblem(
          ValidationProblem.SeverityLevel.Error,
          ValidationProblem.ProblemType.NumberTooSmall,
          valueDesc.getOrigin(),
          createErrorMessage(valueDesc,
                             ValidationProblem.ProblemType.NumberTooSmall,
                             MessageFormat.format((exclusive ? SchemaMessageBundle.NUMBER_TYPE_VALIDATOR_NUMBER_TOO_SMALL_GT : SchemaMessageBundle.NUMBER_TYPE_VALIDATOR_NUMBER_TOO_SMALL_GE),
                                                    valueDesc.getValueOwnerDescription(),
                                                    valueDesc.getDescription(),
                                                    minDesc.getValue()))));
      }
    }
  }

  private void validateNumberMultipleOf(ValueDescriptor<BigDecimal> valueDesc,
                                        ValidationProblemList problems)
  {
    ConfigValue cv;
    ValueDescriptor<BigDecimal> multipleOfDesc;
    if (((cv = getSchema().asConfigObject().get(Schema.Property.MULTIPLE_OF.toString())) != null) &&
        ((multipleOfDesc = ValueDescriptorFactory.asBigDecimal(Schema.Property.MULTIPLE_OF.toString(), cv)) != null))
    {
      // A multipleOf of zero, written in any scale (0, 0.0), skips the check entirely, so
      // divideAndRemainder never sees a zero divisor.
      if (multipleOfDesc.getValue().compareTo(BigDecimal.ZERO) != 0) {
        boolean failed;
        try {
          // The remainder is compared with compareTo so its scale does not matter: 7.5 by 2.5
          // leaves remainder 0.0 and passes, while 7 by 2 leaves 1 and fails.
          BigDecimal[] result = valueDesc.getValue().divideAndRemainder(multipleOfDesc.getValue());
          failed = result[1].compareTo(BigDecimal.ZERO) != 0;
        }
        catch (ArithmeticException e)
        {
          // Any ArithmeticException from the division counts as not being a multiple, so it is
          // reported as a problem instead of propagating.
          failed = true;
        }

        if (failed)
        {
          problems.add(new ValidationProblem(
            ValidationProblem.SeverityLevel.Error,
            ValidationProblem.ProblemType.NumberNotMultiple,
            valueDesc.getOrigin(),
            createErrorMessage(valueDesc,
                               ValidationProblem.ProblemType.NumberNotMultiple,
                               MessageFormat.format(SchemaMessageBundle.NUMBER_TYPE_VALIDATOR_NUMBER_NOT_MULTIPLE,
                                                      valueDesc.getValueOwnerDescription(),
                                                      valueDesc.getDescription(),
                                                      multipleOfDesc.getValue()))));
        }
      }
    }
  }
}
