package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.InternalErrorException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Class that represents a JSON schema.
 */
public class Schema
{
    /**
     * Enumerates the data type names allowed by JSON schema.
     */
    public static enum Type
    {
        /**
         * Represents a JSON array.
         */
        ARRAY("array"),
        /**
         * Represents a JSON boolean value.
         */
        BOOLEAN("boolean"),
        /**
         * Represents a JSON integer value.
         */
        INTEGER("integer"),
        /**
         * Represents the JSON value <code>null</code>.
         */
        NULL("null"),
        /**
         * Represents a JSON number value.
         */
        NUMBER("number"),
        /**
         * Represents a JSON object.
         */
        OBJECT("object"),
        /**
         * Represents a JSON string value.
         */
        STRING("string"),
        /**
         * Specifies that the schema accepts integer values with unit suffixes.
         * <p>
         * <b>Note:</b> This value is not part of the JSON schema standard.
         * </p>
         */
        INTEGER_WITH_UNIT_SUFFIX("integerWithUnitSuffix"); //$NON-NLS-1$

        /**
         * The JSON schema spelling of the type, which differs from the constant name; for example
         * INTEGER_WITH_UNIT_SUFFIX is spelled "integerWithUnitSuffix".
         */
        private final String typeName;

        private Type(String typeName)
        {
            this.typeName = typeName;
        }
        
        /* (non-Javadoc)
         * @see java.lang.Enum#toString()
         */
        @Override
        public String toString()
        {
            // Returns the schema spelling rather than the constant name, so toString and parseType
            // are inverses of each other.
            return this.typeName;
        }
        
        /**
         * Parses a type name to return a Type enum.
         * 
         * @param typeStr string representation of Type to be parsed
         * @return the parsed Type enum, or null if a valid Type enum cannot be parsed from the
         *      type string
         */
        public static Type parseType(String typeStr)
        {
            // Matching is exact and case-sensitive. "Integer" or a null argument matches nothing
            // and yields null rather than an exception.
            for (Type type : values())
            {
                if (type.typeName.equals(typeStr))
                    return type;
            }
            return null;
        }
    }
    
    /*
     * A schema represents a JSON object. The object is kept as a typesafe config
     * object to allow two schemas to be compared by examining their original
     * source from the JSON text where they were defined.
     */
    /**
     * An empty schema. The universal positive schema. All validation succeeds for all
     * values.
     */
    private static final ConfigObject EMPTY_SCHEMA_CONFIG_OBJECT =
            ConfigFactory.empty().root();
    /**
     * A non-empty schema. The universal negative schema. All validation fails for all
     * values.
     */
    private static final ConfigObject UNIV_NEGATIVE_SCHEMA_CONFIG_OBJECT =
            EMPTY_SCHEMA_CONFIG_OBJECT.withValue("not", EMPTY_SCHEMA_CONFIG_OBJECT); //$NON-NLS-1$
    /**
     * The universal positive schema. All validation succeeds for all
     * values.
     * <p>
     * <b>Note:</b> This object is the same object as {@link #EMPTY_SCHEMA_CONFIG_OBJECT}
     * but with a more meaningful identifier.
     * </p>
     */
    private static final ConfigObject UNIV_POSITIVE_SCHEMA_CONFIG_OBJECT =
            EMPTY_SCHEMA_CONFIG_OBJECT;
    /**
     * The JSON object the schema represents.
     */
    private final ConfigObject schemaConfigObject;
    /**
     * The id of the meta-schema that defines that schema.
     */
    private final SchemaReference metaSchemaID;
    /**
     * The resolved reference that identifies the schema.
     */
    private final SchemaReference id;
    
    /**
     * Creates a schema from a JSON object that becomes the schema.
     * <p>
     * <b>Note:</b> This constructor does not validate that the JSON object conforms to the
     * requirements imposed on a schema by a schema definition.
     * </p>
     *  
     * @param schemaConfigValue the JSON object or boolean value that is the schema
     * @param externalID the non-empty, resolved parent ID that provides context
     *      for converting a relative schema ID to a resolved schema ID (this ID
     *      is used as is when the ID property is not specified for the schema)
     * @param idPropName the name of the JSON property (i.e., {@code id} or {@code $id})
     *      whose value is the identifier
     * @param metaSchemaID the non-empty id of the meta-schema to which the schema
     *      conforms
     */
    protected Schema(ConfigValue schemaConfigValue,
        SchemaReference externalID,
        String idPropName,
        SchemaReference metaSchemaID)
    {
        // PRECONDITIONS
        BasicUtils.assertNotNull("schemaConfigValue", schemaConfigValue); //$NON-NLS-1$
        BasicUtils.assertNotNull("externalID", externalID); //$NON-NLS-1$
        BasicUtils.assertNotNull("idPropName", idPropName); //$NON-NLS-1$
        BasicUtils.assertNotNull("metaSchemaID", metaSchemaID); //$NON-NLS-1$
        
        // Convert the schema values to a schema config object.
        ConfigObject schemaConfigObject = this.toSchemaConfigObject(schemaConfigValue);
        
        // Determine the anchor in the JSON object. The anchor is applied to distinguish
        // different schemas with the same base URI. The anchor value must be a JSON string.
        ConfigValue anchorValue;
        // "$anchor" is read under that fixed name, whatever idPropName is. Its value must be a
        // string; any other value aborts construction with an InternalErrorException.
        String anchor;
        if ((anchorValue = schemaConfigObject.get("$anchor")) != null) //$NON-NLS-1$
        {
            // Get the anchor name used to differentiate schemas.
            ValueDescriptor<String> desc;
            ValidationProblemList problems = new ValidationProblemList();
            if ((desc = ValueDescriptorFactory.asString("$anchor", //$NON-NLS-1$
                    anchorValue, true)) == null)
                throw new InternalErrorException(
                    MessageFormat.format(
                        SchemaMessageBundle.SCHEMA_MALFORMED_SCHEMA_ID_KEY,
                        "$anchor"), //$NON-NLS-1$
                    problems.toException());
            anchor = desc.getValue();
        }
        else
            anchor = null;
        
        // Determine the schema id. If the schema has no id, then the schema's id is
        // constructed from the external ID.
        ConfigValue idValue;
        // The final id is set exactly once. With no ID and no anchor, externalID is kept
        // unchanged. With no ID but an anchor, the anchor is attached to the base URI of
        // externalID, the part before '#'.
        if ((idValue = schemaConfigObject.get(idPropName)) == null)
        {
            if (anchor == null)
                this.id = externalID;
            else
                this.id = externalID.getBaseURIAsSchemaReference().createChildReference(anchor);
        }
        else
        {
            // Determine the schema ID.
            // This is a URI reference, so it is resolved with respect to the external ID.
            ValueDescriptor<SchemaReference> desc;
            ValidationProblemList problems = new ValidationProblemList();
            if ((desc = ValueDescriptorFactory.asSchemaReference(idPropName, idValue, problems)) == null)
                throw new InternalErrorException(
                    MessageFormat.format(
                            SchemaMessageBundle.SCHEMA_MALFORMED_SCHEMA_ID_KEY,
                            idPropName),
                    problems.toException());
            // The declared ID is a URI reference resolved against externalID, so a relative ID is
            // taken relative to the parent. With an anchor, only the base URI of the declared ID
            // is resolved and the anchor is then attached, so the anchor replaces any fragment in
            // the ID.
            if (anchor == null)
                this.id = externalID.resolve(desc.getValue());
            else
                this.id = externalID.resolve(desc.getValue().getBaseURIAsSchemaReference()).createChildReference(anchor);
        }
        this.schemaConfigObject = schemaConfigObject;
        this.metaSchemaID = metaSchemaID;
    }
    
    /**
     * Tests whether the schema is the universal positive schema.
     * 
     * @return {@code true} if the schema is the universal positive schema; {@code false} otherwise
     */
    public boolean isUniversalPositive()
    {
        // Compares with equals against the empty object, not by identity. The positive and empty
        // constants are the same object, so this method and isEmpty always agree. A schema built
        // from the boolean true also matches.
        return this.schemaConfigObject.equals(UNIV_POSITIVE_SCHEMA_CONFIG_OBJECT);
    }
    
    /**
     * Tests whether the schema is a universal negative schema.
     * 
     * @return {@code true} if the schema is a universal negative schema; {@code false} otherwise
     */
    public boolean isUniversalNegative()
    {
        // Only the exact object {"not": {}} counts. A false boolean or any non-object, non-boolean
        // value is turned into that object by the constructor, so it matches. A "not" with other
        // content, or any extra key, does not match.
        return this.schemaConfigObject.equals(UNIV_NEGATIVE_SCHEMA_CONFIG_OBJECT);
    }
    
    /**
     * Tests whether the schema is an empty schema.
     * 
     * @return {@code true} if the schema does not define any validation constraints;
     *      {@code false} otherwise
     */
    public boolean isEmpty()
    {
        return this.schemaConfigObject.equals(EMPTY_SCHEMA_CONFIG_OBJECT);
    }
    
    /**
     * Gets the JSON object associated with the schema.
     * 
     * @return the JSON object associated with the schema
     */
    public ConfigObject asConfigObject()
    {
        // Returns the held object itself. ConfigObject is immutable, so callers cannot alter the
        // schema through it.
        return this.schemaConfigObject;
    }
    
    /**
     * Gets the schema reference in the identifier for the schema. This is the portion
     * of the identifier before the "{@code #}".
     * 
     * @return the schema for the base URI portion of the ID for the schema
     */
    public SchemaReference getRootSchemaReference()
    {
        return this.id.getBaseURIAsSchemaReference();
    }
    
    /**
     * Gets the ID of the schema.
     * 
     * @return the ID of the schema
     */
    public SchemaReference getID()
    {
        return this.id;
    }
    
    /**
     * Gets the ID of the schema that is the meta-schema for the schema.
     * 
     * @return the id of the schema that is the meta-schema for the schema
     */
    public SchemaReference getMetaSchemaID()
    {
        return this.metaSchemaID;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Use the line number of schemas, when possible to provide additional context
        // in error messages.
        int line = this.schemaConfigObject.origin().lineNumber();
        // Use the schema origin description, without any trailing ":..." part.
        String description;
        // The description is cut at its last colon to drop a trailing part; for example
        // "types.schema: 12" becomes "types.schema". A description without a colon is kept whole.
        description = this.schemaConfigObject.origin().description();
        int idx;
        if ((idx = description.lastIndexOf(':')) != -1)
            description = description.substring(0, idx);
        String idStr = this.id.toString();
        // When the ID already ends with the source description, the description is left out of the
        // message so it is not repeated. A line number of -1 means the origin has no line, and the
        // line-free message is used.
        if (idStr.endsWith(description))
        {
            if (line == -1)
                return MessageFormat.format(
                        SchemaMessageBundle.SCHEMA_DESCRIPTION,
                        idStr);
            else
                return MessageFormat.format(
                    SchemaMessageBundle.SCHEMA_DESCRIPTION_LINE,
                    idStr,
                    line);
        }
        else
        { 
            if (line == -1)
                return MessageFormat.format(
                    SchemaMessageBundle.SCHEMA_DESCRIPTION_WITH_ID,
                    idStr,
                    description);
            else
                return MessageFormat.format(
                    SchemaMessageBundle.SCHEMA_DESCRIPTION_LINE_WITH_ID,
                    idStr,
                    description,
                    line);
        }
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object schema)
    {
        // Equality needs both the same schema content and the same resolved ID. The same JSON
        // object loaded under two IDs therefore gives two unequal schemas.
        if (schema == this)
            return true;
        if (!(schema instanceof Schema))
            return false;
        return ((Schema)schema).schemaConfigObject.equals(this.schemaConfigObject) &&
            ((Schema)schema).id.equals(this.id);
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Combines the same two parts that equals compares, so equal schemas hash alike; change
        // both methods together.
        return this.schemaConfigObject.hashCode() ^ this.id.hashCode();
    }
    
    /**
     * Gets the types for the schema.
     * 
     * @return the types for the schema; may be {@code null} if the type is not
     *      specified
     */
    public List<Type> getTypes()
    {
        ConfigObject schemaObject = this.asConfigObject();
        
        ConfigValue typeValue;
        // Returns null in three cases: no "type" key, a value that is neither a string nor a list
        // of strings, or any name parseType does not know. One unknown entry in a list discards
        // the whole list. Each call builds a new list.
        if ((typeValue = schemaObject.get("type")) == null) //$NON-NLS-1$
            return null;
        ValueDescriptor<String> typeStringDesc;
        if ((typeStringDesc = ValueDescriptorFactory.asString(
            "type", //$NON-NLS-1$
            typeValue,
            false)) != null)
        {
            List<Schema.Type> types = new ArrayList<>();
            Schema.Type type = Schema.Type.parseType(typeStringDesc.getValue());
            // If a type is invalid, then the schema cannot be processed.
            if (type == null)
                return null;
            types.add(type);
            return types;
        }
        else
        {
            ValueDescriptor<List<String>> typeListDesc;
            if ((typeListDesc = ValueDescriptorFactory.asStringList(
                "type", //$NON-NLS-1$
                typeValue)) != null)
            {
                List<Schema.Type> types = new ArrayList<>();
                for (String typeString : typeListDesc.getValue())
                {
                    Schema.Type type = Schema.Type.parseType(typeString);
                    // If a type is invalid, then the schema cannot be processed.
                    if (type == null)
                        return null;
                    types.add(type);
                }
                return types;
            }
        }
        // The schema does not properly specify the type field.
        return null;
    }
    
    /**
     * Converts a JSON value to a schema.
     * <p>
     * If the schema value is a boolean, then a schema object is returned
     * that represents the universal positive schema if the value is {@code true} or
     * the universal negative schema if the value is {@code false}. If the schema value
     * is something other than a boolean or an object, then this method returns a schema
     * object that is the universal negative schema.
     * </p>
     * <p>
     * <b>Note:</b> This method does not conduct any superficial validation, such as
     * verifying that the schema value can be parsed as a schema for a meta-schema.
     * </p>
     * 
     * @param schemaConfigValue the value to be converted to schema
     * @return an object representing the schema
     */
    private ConfigObject toSchemaConfigObject(ConfigValue schemaConfigValue)
    {
        // An object is used as is. true maps to the universal positive schema. false and every
        // other value type (number, string, list, null) map to the universal negative schema.
        if (schemaConfigValue.valueType().equals(ConfigValueType.OBJECT))
            // The schema is actually a schema object.
            return (ConfigObject)schemaConfigValue;
        else
        {
            if (schemaConfigValue.valueType().equals(ConfigValueType.BOOLEAN))
            {
                // TRUE represents universal success and FALSE represents universal failure.
                boolean schemaSuccess = ((Boolean)schemaConfigValue.unwrapped()).booleanValue();
                if (schemaSuccess)
                    return UNIV_POSITIVE_SCHEMA_CONFIG_OBJECT;
            }
        }
        return UNIV_NEGATIVE_SCHEMA_CONFIG_OBJECT;
    }
}
