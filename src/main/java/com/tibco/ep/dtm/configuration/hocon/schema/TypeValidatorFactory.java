package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.logging.InternalErrorException;

import java.text.MessageFormat;

/**
 * A factory for {@link TypeValidator} objects.
 */
class TypeValidatorFactory {

    /**
     * Get the appropriate {@link TypeValidator} for a schema
     * 
     * @param type the schema type
     * @param schema the schema associated with the type
     * @param validator the parent validator
     * @return the appropriate {@link TypeValidator}
     */
    public static TypeValidator createValidatorForType(Schema.Type type, Schema schema, Validator validator) {
        BasicUtils.assertNotNull("schema", schema);
        BasicUtils.assertNotNull("validator", validator);
        // A missing type is not an error. It gets its own validator.
        if (type == null) {
            return new NoTypeValidator(schema, validator);
        }
        switch (type) {
            case ARRAY:
                return new ArrayTypeValidator(schema, validator);
            case BOOLEAN:
                return new BooleanTypeValidator(schema, validator);
            case INTEGER:
                return new IntegerTypeValidator(schema, validator);
            case INTEGER_WITH_UNIT_SUFFIX:
                return new IntegerWithUnitSuffixTypeValidator(schema, validator);
            case NULL:
                return new NullTypeValidator(schema, validator);
            case NUMBER:
                return new NumberTypeValidator(schema, validator);
            case OBJECT:
                return new ObjectTypeValidator(schema, validator);
            case STRING:
                return new StringTypeValidator(schema, validator);
            // Unlike the navigator factory, this one has no fallback. Any type without a case here
            // fails with an InternalErrorException, so each type constant needs its own case.
            default:
                throw new InternalErrorException(MessageFormat
                        .format(SchemaMessageBundle.TYPE_VALIDATOR_FACTORY_UNKNOWN_TYPE, type.toString()));
        }
    }

}
