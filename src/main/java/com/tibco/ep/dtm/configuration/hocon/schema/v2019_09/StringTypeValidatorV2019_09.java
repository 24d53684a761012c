/*
 * Checks two string formats, duration and uuid, on top of the format checks inherited from the
 * parent string validator. processFormat routes by format name: the two names handled here go to
 * private checks, and any other name passes to the parent. Each check reads the string from the
 * value descriptor and, on failure, appends one Error-severity problem to the supplied list
 * instead of throwing. No state is kept between calls. Durations are checked by a hand-written
 * scanner, and UUIDs by a precompiled regular expression.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.v2019_09;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptor;
import com.tibco.ep.dtm.configuration.hocon.schema.draft07.StringTypeValidatorDraft07;

import java.text.MessageFormat;
import java.util.regex.Pattern;

/**
 * This class reflects additional validation of String types, found in Draft 2019-09.
 */
class StringTypeValidatorV2019_09 extends StringTypeValidatorDraft07
{
    /** Constant for the additional format supported by JSON schema version 2019-09 */
    protected static final String FORMAT_DURATION = "duration";

    /** Constant for the additional format supported by JSON schema version 2019-09 */
    protected static final String FORMAT_UUID = "uuid";

    /**
     * Five hyphen-separated groups of 8, 4, 4, 4 and 12 hexadecimal digits, upper or lower case;
     * the anchors and matches() reject any surrounding text, so the same value wrapped in braces
     * fails.
     */
    private static final String UUID_REGEXP = "^(?:\\p{XDigit}{8})-(?:\\p{XDigit}{4})-(?:\\p{XDigit}{4})-(?:\\p{XDigit}{4})-(?:\\p{XDigit}{12})$";

    /**
     * Compiled once and shared; a Pattern is immutable and each call creates its own Matcher, so
     * concurrent validations do not interfere.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile( UUID_REGEXP );

    /** Creates a StringTypeValidatorV2019_09 */
    StringTypeValidatorV2019_09() {
        super();
    }

    /** @see StringTypeValidatorDraft07#processFormat(Schema, Validator, String, ValueDescriptor, ValidationProblemList) */
    @Override
    protected void processFormat( Schema schema, Validator containingValidator, String formatStr, ValueDescriptor<String> valueDesc, ValidationProblemList problemList )
    {
        // The comparison is exact and case-sensitive, so "Duration" or "UUID" are not caught here
        // and fall through to the parent.
        if( formatStr.equals( FORMAT_DURATION ) ) {
            validateStringDuration( schema, valueDesc, problemList );
        }
        else if( formatStr.equals( FORMAT_UUID ) ) {
            validateStringUUID( schema, valueDesc, problemList );
        }
        else {
            super.processFormat( schema, containingValidator, formatStr, valueDesc, problemList );
        }
    }

    private static final char DURATION_PERIOD_PREFIX_CHAR = 'P';

    /**
     * Units within the date part, and within the time part, must appear in array order, because
     * the scan only moves forward through the current array. 'M' is in both arrays: it means month
     * before the time separator and minute after it.
     */
    private static final char[] DURATION_DATE_CHARS = new char[] { 'Y', 'M', 'D' };
    private static final char DURATION_TIME_SEPARATOR_CHAR = 'T';
    private static final char[] DURATION_TIME_CHARS = new char[] { 'H', 'M', 'S' };
    private static final char DURATION_WEEK_CHAR = 'W';

    /**
     * Walks the string once as a series of fields, each a number followed by a unit letter.
     * currentUnits records whether the date or time part is active, and currentUnitIndex how far
     * through its units the scan has come, so each unit appears at most once and in order. Any
     * violation sets error and breaks out. Example: for "P1Y2M10DT2H30M", Y, M and D move the date
     * index to 3; 'T' switches to time units and resets the index; then H and M move it to 2, and
     * the string passes.
     */
    private void validateStringDuration( Schema schema, ValueDescriptor<String> valueDesc, ValidationProblemList problemList ) {
        String durationStr = valueDesc.getValue();

        boolean error = false;
        int index = 0;
        char[] currentUnits = DURATION_DATE_CHARS;
        int currentUnitIndex = 0;

        // The shortest accepted form is a prefix, one digit and one unit, such as "P1D"; "P" and
        // "PT" fail here.
        if( durationStr.length() < 3 ) {
            error = true;
        }
        else if( durationStr.charAt( 0 ) != DURATION_PERIOD_PREFIX_CHAR ) {
            error = true;
        }
        else if( durationStr.charAt( 1 ) == DURATION_TIME_SEPARATOR_CHAR ) {
            // A duration starting with "PT" has no date part, so scanning starts among the time
            // units, just after the separator.
            currentUnits = DURATION_TIME_CHARS;
            index = 2;
        }
        else {
            index = 1;
        }

        if( !error ) {
            while( index < durationStr.length() ) {
                boolean hasFraction = false;
                int digitCount = 0;
                // Collects one number: a run of digits with at most one '.' or ',' anywhere in it.
                // The scan stops at the first other character, which should be the unit.
                while( index < durationStr.length() ) {
                    char c = durationStr.charAt( index );
                    if( (c >= '0') && (c <= '9') ) {
                        digitCount++;
                        index++;
                    }
                    else if( (c == '.') || (c == ',') ) {
                        if( hasFraction ) {
                            // two fraction separators in one number
                            error = true;
                            break;
                        }
                        hasFraction = true;
                        index++;
                    }
                    else {
                        break;
                    }
                }
                if( error ) {
                    break;
                }
                // For example, "P1YD" fails here because D follows Y with no number between them.
                if( digitCount == 0 ) {
                    // must have some digits (did we stop at start of date/time or some other invalid character?)
                    error = true;
                    break;
                }
                if( index == durationStr.length() ) {
                    // must have some units after digits
                    error = true;
                    break;
                }
                char c = durationStr.charAt( index );
                // A week is accepted only as the final character: "P2W" passes, while "P2W1D"
                // fails.
                if( c == DURATION_WEEK_CHAR ) {
                    if( index != (durationStr.length() - 1) ) {
                        // weeks unit can only be last part of duration
                        error = true;
                        break;
                    }
                    index++;
                }
                else {
                    // find unit in current units
                    while( (currentUnitIndex < currentUnits.length) && (c != currentUnits[ currentUnitIndex ]) ) {
                        currentUnitIndex++;
                    }
                    // Reaching the end of the array means the letter is unknown in this part or
                    // comes after a later unit. In "P1D2Y", D leaves the index at 3, so Y is never
                    // found.
                    if( currentUnitIndex == currentUnits.length ) {
                        // unknown or out-of-order unit
                        error = true;
                        break;
                    }
                    else {
                        // found a unit - we can't have another in the current date or time
                        currentUnitIndex++;
                    }
                    index++;
                }
                // Only the field that ends the string may carry a fraction, so "PT1.5S" passes
                // while "P1.5DT2H" fails.
                if( index < durationStr.length() ) {
                    // more data - must be another date/time field
                    if( hasFraction ) {
                        // fraction cannot be other than the last field
                        error = true;
                        break;
                    }
                    else if( durationStr.charAt( index ) == DURATION_TIME_SEPARATOR_CHAR ) {
                        // A second separator, as in "PT1HT2M", is rejected here.
                        if( currentUnits == DURATION_TIME_CHARS ) {
                            // we already have a time separator - can't have another
                            error = true;
                            break;
                        }
                        else {
                            // next in time
                            currentUnits = DURATION_TIME_CHARS;
                            // Starting again from the first time unit lets H, M and S follow any
                            // date units.
                            currentUnitIndex = 0;
                            index++;
                            // For example, "P1DT" reaches the end right after the separator and
                            // fails.
                            if( index == durationStr.length() ) {
                                // cannot end with 'T'
                                error = true;
                                break;
                            }
                        }
                    }
                    // next date/time field...
                }
            }
        }

        // Only one problem is reported, whatever the failure. The message is built from the
        // schema's config object, the value owner and the value description, and also receives the
        // bundle text formatted with those same two values.
        if( error ) {
            problemList.add(
                new ValidationProblem( ValidationProblem.SeverityLevel.Error,
                                       ValidationProblem.ProblemType.StringInvalidDuration,
                                       valueDesc.getOrigin(),
                                       JSONSchemaSpecificationV2019_09.INSTANCE.createErrorMessage(
                                           schema.asConfigObject(),
                                           ValidationProblem.ProblemType.StringInvalidDuration,
                                           valueDesc.getValueOwnerDescription(),
                                           valueDesc.getDescription(),
                                           MessageFormat.format(
                                               SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_DURATION,
                                               valueDesc.getValueOwnerDescription(),
                                               valueDesc.getDescription() ) ) ) );
        }
    }

    private void validateStringUUID( Schema schema, ValueDescriptor<String> valueDesc, ValidationProblemList problemList ) {
        String uuidStr = valueDesc.getValue();

        // On a mismatch, a StringInvalidUUID problem is added, built the same way as the duration
        // problem.
        if( !UUID_PATTERN.matcher( uuidStr ).matches() ) {
            problemList.add(
                new ValidationProblem( ValidationProblem.SeverityLevel.Error,
                                       ValidationProblem.ProblemType.StringInvalidUUID,
                                       valueDesc.getOrigin(),
                                       JSONSchemaSpecificationV2019_09.INSTANCE.createErrorMessage(
                                           schema.asConfigObject(),
                                           ValidationProblem.ProblemType.StringInvalidUUID,
                                           valueDesc.getValueOwnerDescription(),
                                           valueDesc.getDescription(),
                                           MessageFormat.format(
                                               SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_UUID,
                                               valueDesc.getValueOwnerDescription(),
                                               valueDesc.getDescription() ) ) ) );
        }
    }

}
