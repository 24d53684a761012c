/*
 * Adds the propertyNames keyword to draft-4 object-property handling. handleProperty loads the
 * propertyNames subschema through the shared applicator helper, using the draft-6 specification
 * and this handler's schema loader. It then runs the draft-4 handling and wraps both in a
 * PropertiesResultDraft06. That result copies every draft-4 field and adds the subschema, so
 * callers get one object that covers both drafts.
 */
package com.tibco.ep.dtm.configuration.hocon.schema.draft06;

import com.tibco.ep.dtm.configuration.hocon.schema.ApplicatorHelpers;
import com.tibco.ep.dtm.configuration.hocon.schema.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaLoader;
import com.tibco.ep.dtm.configuration.hocon.schema.draft04.ObjectPropertiesHandlerDraft04;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

public class ObjectPropertiesHandlerDraft06 extends ObjectPropertiesHandlerDraft04 {

    public class PropertiesResultDraft06 extends PropertiesResult {

        private final Schema propertyNamesSchema;

        /**
         * Copies each draft-4 field through its getter, so a field added to PropertiesResult must
         * also be passed along here or it will be lost. propertyNamesSchema may be null.
         */
        private PropertiesResultDraft06(PropertiesResult draft04Result, Schema propertyNamesSchema) {
            super(  draft04Result.getPropertiesSchemas(),
                    draft04Result.getPatternPropertiesSchemas(),
                    draft04Result.getSamplePatternPropertiesTemplates(),
                    draft04Result.getCompiledPatterns(),
                    draft04Result.getAdditionalPropertiesSchema(),
                    draft04Result.getSampleAdditionalPropertiesTemplate(),
                    draft04Result.getRequiredProperties(),
                    draft04Result.getMinProperties(),
                    draft04Result.getMaxProperties()
                );

            this.propertyNamesSchema = propertyNamesSchema;
        }


        /**
         * Callers treat null as "no propertyNames constraint" and skip key validation in that
         * case.
         */
        public Schema getPropertyNamesSchema() {
            return propertyNamesSchema;
        }
    }



    public ObjectPropertiesHandlerDraft06(SchemaLoader schemaLoader) {
        super(schemaLoader);
    }

    @Override
    public PropertiesResultDraft06 handleProperty(Schema schema) {
        BasicUtils.assertNotNull("schema", schema);

        // Load the propertyNames schema (if present)
        Schema propertyNamesSchema = ApplicatorHelpers.createSchemaForApplicatorPropertyValue(
                JSONSchemaSpecificationDraft06.INSTANCE,
                getSchemaLoader(),
                schema,
                JSONSchemaSpecificationDraft06.PROP_PROPERTY_NAMES
        );

        // The propertyNames subschema is loaded before the draft-4 handling runs. Both then use
        // the same schema object and loader.
        return new PropertiesResultDraft06( super.handleProperty(schema), propertyNamesSchema );
    }

}
