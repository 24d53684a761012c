/*
 * Adds propertyNames checking to draft-4 object validation. validate runs the draft-4 checks
 * first. When the value converts to a ConfigObject, each key is then validated as a string against
 * the propertyNames subschema. Problems from both stages go into the same list, so a single call
 * can report type, property and key problems together.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft06;

import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptor;
import com.tibco.ep.dtm.configuration.hocon.schema.ValueDescriptorFactory;
import com.tibco.ep.dtm.configuration.hocon.schema.draft04.ObjectTypeValidatorDraft04;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;

import java.util.Map;

/**
 * The Draft-6 object validator.
 */
public class ObjectTypeValidatorDraft06 extends ObjectTypeValidatorDraft04 {


    ObjectTypeValidatorDraft06() {
        this(new BaseTypeValidatorDraft06() );
    }

    protected ObjectTypeValidatorDraft06(BaseTypeValidatorDraft06 baseTypeValidator) {
        super(baseTypeValidator);
        BasicUtils.assertNotNull("baseTypeValidator", baseTypeValidator);
    }

    @Override
    public void validate( Schema schema, Validator validator, String valueOwnerDesc, ConfigValue configValue, ValidationProblemList problems ) {
        BasicUtils.assertNotNull("schema", schema);
        BasicUtils.assertNotNull("validator", validator);
        BasicUtils.assertNotNull("configValue", configValue);
        BasicUtils.assertNotNull("problems", problems);
        getLogger().trace("validating \"{}\" at {} as object", valueOwnerDesc, configValue.origin().description());

        // Check the base type and attempt to convert the config value into an object
        super.validate(schema, validator, valueOwnerDesc, configValue, problems);

        // Key checking only happens when the value converts to an object; for any other value only
        // the draft-4 result stands.
        ValueDescriptor<ConfigObject> valueDesc = ValueDescriptorFactory.asConfigObject(valueOwnerDesc, configValue);
        if( valueDesc != null ) {
            // Validate object property names
            validateObjectPropertyNames(schema, validator, valueDesc, problems);
        }
    }


    private void validateObjectPropertyNames( Schema schema, Validator validator, ValueDescriptor<ConfigObject> valueDesc, ValidationProblemList problems ) {
        // Check all object properties against the propertyNames subschema (if defined)
        ConfigObject obj = valueDesc.getValue();

        // A new handler is built on every call, so the propertyNames subschema is resolved again
        // through the validator's schema loader for each object validated.
        ObjectPropertiesHandlerDraft06.PropertiesResultDraft06 result = new ObjectPropertiesHandlerDraft06(validator.getSchemaLoader()).handleProperty(schema);
        Schema propertyNamesSchema = result.getPropertyNamesSchema();

        if (propertyNamesSchema != null) {
            // Every key is checked and failures accumulate rather than stopping the loop. Each key
            // becomes a string value carrying its entry's origin, so problems point at the entry's
            // location. The owner description passed is the object's own.
            for (Map.Entry<String,ConfigValue> ent : obj.entrySet()) {
                // Add in origin from the source ConfigValue
                validator.validate(valueDesc.getValueOwnerDescription(),
                        ConfigValueFactory.fromAnyRef(ent.getKey()).withOrigin(ent.getValue().origin()),
                        propertyNamesSchema,
                        problems);
            }
        }
    }

}
