/*
 * Adds four string formats to draft-4 format handling: json-pointer, uri, uri-reference and
 * uri-template, and hands every other format to the draft-4 processFormat. Each check adds at most
 * one Error problem per value. The message is built through the shared draft-6 specification's
 * createErrorMessage, with a formatted default message. The json-pointer and uri-template checks
 * are hand-written character scanners, while the two URI checks rely on java.net.URI parsing.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft06;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaMessageBundle;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptor;
import com.tibco.ep.dtm.configuration.hocon.schema.draft04.StringTypeValidatorDraft04;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;

/**
 * The Draft-6 string validator.
 */
public class StringTypeValidatorDraft06 extends StringTypeValidatorDraft04 {

    public static final String FORMAT_JSON_POINTER = "json-pointer";
    public static final String FORMAT_URI_REFERENCE= "uri-reference";
    public static final String FORMAT_URI_TEMPLATE = "uri-template";


    StringTypeValidatorDraft06() {
        this(new BaseTypeValidatorDraft06() );
    }

    protected StringTypeValidatorDraft06(BaseTypeValidatorDraft06 baseTypeValidator) {
        super(baseTypeValidator);
    }


    /**
     * Formats are matched by exact, case-sensitive equality, so "URI" or "Json-Pointer" fall
     * through to the draft-4 handling. Anything not matched here, including unknown names, is
     * delegated.
     */
    @Override
    protected void processFormat( Schema schema, Validator validator, String formatStr, ValueDescriptor<String> valueDesc, ValidationProblemList problems ) {
        if( formatStr.equals(FORMAT_JSON_POINTER) ) {
            validateStringJSONPointer(schema, valueDesc, problems);
        }
        else if( formatStr.equals("uri") ) {
            validateStringURI(schema, valueDesc, problems);
        }
        else if( formatStr.equals(FORMAT_URI_REFERENCE) ) {
            validateStringURIReference(schema, valueDesc, problems);
        }
        else if( formatStr.equals(FORMAT_URI_TEMPLATE) ) {
            validateStringURITemplate(schema, valueDesc, problems);
        }
        else {
            super.processFormat(schema, validator, formatStr, valueDesc, problems);
        }
    }

    /**
     * A valid value is non-empty, starts with '/', and has every '~' followed by '0' or '1'.
     * Examples: "/a~1b" and "/" pass, while "", "a/b", "/a~2" and "/a~" fail. Several faults in
     * one value still produce a single problem.
     */
    protected void validateStringJSONPointer(Schema schema, ValueDescriptor<String> valueDesc, ValidationProblemList problems) {
        String s = valueDesc.getValue();
        int index = 0;
        boolean error = false;

        // Only sets the flag; the scan below still runs, but the outcome is already an error.
        if( s.length() == 0 || s.charAt(0) != '/' ) {
            // The pointer must start with a '/'
            error = true;
        }

        for(; index<s.length(); ++index) {
            char c = s.charAt(index);
            if( c == '~' ) {
                // A '~' in the last position is rejected before the next character is read, which
                // keeps charAt in range.
                if(index == s.length()-1) {
                    error = true;
                    break;
                }

                // Check that tokens are escaped with ~0 or ~1 sequences
                char tval = s.charAt(++index);
                // The pre-increment above consumes the escape digit, so the loop's own ++ resumes
                // after it. For "/~01", "~0" is treated as an escape and the following '1' as an
                // ordinary character.
                if( ! (tval == '0' || tval == '1') ) {
                    error = true;
                    break;
                }
            }
        }

        if( error ) {
            problems.add( new ValidationProblem(
                    ValidationProblem.SeverityLevel.Error,
                    ValidationProblem.ProblemType.StringInvalidJSONPointer,
                    valueDesc.getOrigin(),

                    JSONSchemaSpecificationDraft06.INSTANCE.createErrorMessage(schema.asConfigObject(),
                            ValidationProblem.ProblemType.StringInvalidJSONPointer,
                            valueDesc.getValueOwnerDescription(),
                            valueDesc.getDescription(),
                            MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_JSON_POINTER,
                                    valueDesc.getValueOwnerDescription(),
                                    valueDesc.getDescription())
                    )));
        }
    }

    /**
     * Requires the value to parse as a java.net.URI with a non-empty scheme. "foo:bar" passes.
     * "rel/path" parses but has no scheme, so it gets the absolute-URI message. "a b" fails
     * parsing and gets the invalid-URI message. Both cases use the StringInvalidURI problem type.
     */
    private void validateStringURI( Schema schema, ValueDescriptor<String> valueDesc, ValidationProblemList problems ) {
        try {
            URI uri =  new URI(valueDesc.getValue());
            if( uri.getScheme() == null || uri.getScheme().length() == 0 ) {
                problems.add( new ValidationProblem(
                        ValidationProblem.SeverityLevel.Error,
                        ValidationProblem.ProblemType.StringInvalidURI,
                        valueDesc.getOrigin(),

                        JSONSchemaSpecificationDraft06.INSTANCE.createErrorMessage(schema.asConfigObject(),
                                ValidationProblem.ProblemType.StringInvalidURI,
                                valueDesc.getValueOwnerDescription(),
                                valueDesc.getDescription(),
                                MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_ABSOLUTE_URI,
                                        valueDesc.getValueOwnerDescription(),
                                        valueDesc.getDescription())
                        )));
            }
        } catch( URISyntaxException e ) {
            problems.add( new ValidationProblem(
                    ValidationProblem.SeverityLevel.Error,
                    ValidationProblem.ProblemType.StringInvalidURI,
                    valueDesc.getOrigin(),

                    JSONSchemaSpecificationDraft06.INSTANCE.createErrorMessage(schema.asConfigObject(),
                            ValidationProblem.ProblemType.StringInvalidURI,
                            valueDesc.getValueOwnerDescription(),
                            valueDesc.getDescription(),
                            MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_URI,
                                    valueDesc.getValueOwnerDescription(),
                                    valueDesc.getDescription())
                    )));
        }
    }


    /**
     * Accepts anything java.net.URI can parse, including relative references such as "../x" or
     * "#frag". Only a URISyntaxException produces a problem.
     */
    private void validateStringURIReference( Schema schema, ValueDescriptor<String> valueDesc, ValidationProblemList problems ) {
        try {
            new URI(valueDesc.getValue());
        } catch( URISyntaxException e ) {
            problems.add( new ValidationProblem(
                    ValidationProblem.SeverityLevel.Error,
                    ValidationProblem.ProblemType.StringInvalidURI,
                    valueDesc.getOrigin(),

                    JSONSchemaSpecificationDraft06.INSTANCE.createErrorMessage(schema.asConfigObject(),
                            ValidationProblem.ProblemType.StringInvalidURI,
                            valueDesc.getValueOwnerDescription(),
                            valueDesc.getDescription(),
                            MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_URI,
                                    valueDesc.getValueOwnerDescription(),
                                    valueDesc.getDescription())
                    )));
        }
    }

    /**
     * Scans the value with an inExpression flag. Outside an expression, any character other than a
     * brace is accepted. Trace for "a{+x,y}b": '{' is at 1, the operator '+' moves the index to 3,
     * and readVar stops at 4 (','). The ',' branch then reads "y" and stops at 6 ('}'). The '}'
     * closes the expression and 'b' is accepted.
     */
    private void validateStringURITemplate( Schema schema, ValueDescriptor<String> valueDesc, ValidationProblemList problems ) {
        String s = valueDesc.getValue();
        boolean inExpression = false;
        boolean error = false;
        int index = 0;

        while( index < s.length() ) {
            char c = s.charAt(index);

            if( c == '{' ) {
                // A '{' inside an open expression is nested, which this scanner rejects.
                if( inExpression ) {
                    error = true;
                    break;
                }

                // A trailing '{' cannot start an expression, and this check also stops the
                // operator read below from going out of range.
                if( index == s.length() - 1 ) {
                    error = true;
                    break;
                }

                // found the start of an expression, manage some optional specifiers then expect a variable name
                char op = s.charAt(++index);
                // The operator is optional and at most one character long. Without one, the
                // character at index is taken as the first character of the variable name.
                if( op == '+' || op == '#' || op == '.' || op == '/' || op == ';' || op == '?' || op == '&' ) {
                    ++index;
                }

                // readVar returns the index of the ',' or '}' that stopped it without consuming
                // it, so the next iteration handles that character. It returns the string length
                // when the input runs out, or -1 when the variable is invalid.
                if( (index = readVar(s, index)) != -1 ) {
                    inExpression = true;
                }
                else {
                    error = true;
                    break;
                }
            }
            else if( c == '}' ) {
                // A '}' with no open expression, as in "}x" or "{x}}", is an error.
                if( inExpression ) {
                    inExpression = false;
                }
                else {
                    error = true;
                    break;
                }

                ++index;
            }
            else if( inExpression ) {
                // Inside an expression a ',' must be followed by another valid variable. "{x,}"
                // fails because readVar finds an empty name.
                if( c == ',' ) {
                    ++index;
                    if( (index = readVar(s, index)) == -1 ) {
                        error = true;
                        break;
                    }
                }
                else {
                    error = true;
                    break;
                }
            }
            else {
                ++index;
            }
        }

        // The input ended inside an expression, as in "{x" or "{x,y".
        if( inExpression ) {
            // Expression not fully closed
            error = true;
        }

        if( error ) {
            problems.add( new ValidationProblem(
                    ValidationProblem.SeverityLevel.Error,
                    ValidationProblem.ProblemType.StringInvalidURITemplate,
                    valueDesc.getOrigin(),

                    JSONSchemaSpecificationDraft06.INSTANCE.createErrorMessage(schema.asConfigObject(), ValidationProblem.ProblemType.StringInvalidURITemplate,
                            valueDesc.getValueOwnerDescription(),
                            valueDesc.getDescription(),
                            MessageFormat.format(SchemaMessageBundle.STRING_TYPE_VALIDATOR_STRING_INVALID_URI_TEMPLATE,
                                    valueDesc.getValueOwnerDescription(),
                                    valueDesc.getDescription())
                    )));
        }
    }


    /**
     * Reads one variable from index and returns the index of the ',' or '}' that ends it, the
     * string length if the input ends, or -1 if the variable is invalid. Variable characters are
     * ASCII letters, digits, '_' and %XX escapes; an escape counts as one character. Example:
     * "ab%3ac}" read from 0 gives four characters and returns 6.
     */
    private int readVar(String s, int index) {
        // Covers an operator at the very end, as in "{+", where no character is left for a name.
        if( index >= s.length() ) {
            return -1;
        }

        int varLen = 0;

        while( index < s.length() ) {
            char c = s.charAt(index);

            // An empty name, as in "{}" or "{,x}", is rejected; otherwise the terminator's index
            // is returned unconsumed.
            if( c == ',' || c == '}' ) {
                // End of var or expression
                return varLen == 0 ? -1 : index;
            }
            else if( (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' ) {
                // Valid var char
                ++varLen;
                ++index;
            }
            else if( c == '%' ) {
                // Hex-encoded %XX var char
                if( index+2 >= s.length() ) {
                    return -1;
                }

                // Read and validate the 2 hex digits
                char d1 = s.charAt(++index);
                if( (d1 >= 'a' && d1 <= 'f') || (d1 >= 'A' && d1 <= 'F') || (d1 >= '0' && d1 <= '9') ) {
                    char d2 = s.charAt(++index);
                    if( (d2 >= 'a' && d2 <= 'f') || (d2 >= 'A' && d2 <= 'F') || (d2 >= '0' && d2 <= '9') ) {
                        // An escape counts as one var char.
                        ++varLen;
                        ++index;
                    }
                    else {
                        return -1;
                    }
                }
                else {
                    return -1;
                }
            }
            else if( c == '*' ) {
                // Found exploder var-char, so this should be the end of the var. If not then it's an error.
                ++index;
                // The explode marker '*' must be the last character of the variable, so "x*y"
                // fails. The returned index is just past the '*', which is a ',', a '}' or the end
                // of the input.
                if( index < s.length() && s.charAt(index) != ',' && s.charAt(index) != '}' ) {
                    return -1;
                }

                return index;
            }
            else if( c == ':' ) {
                // Prefix specifier
                ++index;
                // A ':' at the very end leaves no prefix length to read.
                if( index == s.length() ) {
                    return -1;
                }

                // Have at least one char left and the first char must be a digit
                char firstLenChar = s.charAt(index);
                // A prefix length must start with a digit, so "x:}" and "x:a}" are rejected.
                if( ! (firstLenChar >= '0' && firstLenChar <= '9') ) {
                    return -1;
                }
                ++index;

                // A single digit followed by the end of the input, as in "{x:3", is rejected here.
                if( index == s.length() ) {
                    return -1;
                }

                // Remaining prefix length chars must be digits up to the end of the var or expression
                for( ; index<s.length(); ++index ) {
                    char lenChar = s.charAt(index);
                    if( lenChar == ',' || lenChar == '}' ) {
                        // End of var or expression
                        return index;
                    }
                    else if( ! (lenChar >= '0' && lenChar <= '9') ) {
                        return -1;
                    }
                }
            }
            else {
                // Invalid char in expression
                return -1;
            }
        }

        // Reached only when the input ends mid-variable. The caller's loop then stops with the
        // expression still open and flags the error.
        return index;
    }

}
