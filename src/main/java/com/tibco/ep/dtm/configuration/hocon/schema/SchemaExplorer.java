package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.draft06.ObjectPropertiesHandlerDraft06;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;
import com.typesafe.config.ConfigValueType;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Class that provides for exploring a hierarchy of JSON schemas, starting
 * from a root schema.
 */
public class SchemaExplorer
    extends SchemaConsumer
{
    /*
     * A SchemaExplorer can be constructed from HOCON text and a cursor position,
     * from a configuration type and configuration class name, from a root schema,
     * or from an existing schema navigator.
     */
    /**
     * The path within the schema corresponding to the root schema.
     */
    private static final String ROOT_SCHEMA_PATH = ""; //$NON-NLS-1$
    /**
     * The property value owner name passed to the validator.
     */
    private static final String ROOT_PROPERTY_VALUE_OWNER = "root"; //$NON-NLS-1$

    /**
     * Stores the schema navigator used to traverse schemas.
     */
    private final SchemaNavigator navigator;
    
    /**
     * Creates a schema explorer for the supplied HOCON string with the supplied cursor.
     *
     * @param hoconText the target HOCON string to check.
     * @param cursor the 0 based offset, from the beginning of the text
     *      to the location of interest
     */
    public SchemaExplorer(String hoconText, int cursor)
    {
        // PRECONDITIONS
        BasicUtils.assertNotNull("hoconText", hoconText); //$NON-NLS-1$

        // The consumer keeps its default loader here. getSchemaLoader is overridden to return the
        // navigator's loader, so the navigator's loader is the one used.
        this.navigator = new SchemaNavigator(hoconText, cursor);
    }

    /**
     * @param hoconText the target HOCON string to check
     * @param cursor the 0 based offset, from the beginning of the text
     *      to the location of interest for which its context is
     *      needed
     * @param classLoader the classloader to use for loading schemas
     */
    public SchemaExplorer(String hoconText, int cursor, ClassLoader classLoader)
    {
        // The same classloader goes to both the consumer and the navigator. Java requires the
        // super call first, so hoconText is checked after it.
        super(classLoader);
        // PRECONDITIONS
        BasicUtils.assertNotNull("hoconText", hoconText); //$NON-NLS-1$

        this.navigator = new SchemaNavigator(hoconText, cursor, classLoader);
    }

    /**
     * This constructor allows the schema explorer to be constructed with an explicit configuration type and class name.
     *
     * @param configType the non-null, non-empty string containing a valid component type.
     * @param configClassName the non-null, non-empty package qualified class name of the component
     */
    public SchemaExplorer (String configType, String configClassName)
    {
        // PRECONDITIONS
        BasicUtils.assertNotNull("configType", configType);
        BasicUtils.assertNotNull("configClassName", configClassName);

        this.navigator = new SchemaNavigator(configType, configClassName);
    }
    
    /**
     * This constructor allows the schema explorer to be constructed with an explicit configuration type,
     * class name, and classloader.
     *
     * @param configType the non-null, non-empty string containing a valid component type.
     * @param configClassName the non-null, non-empty package qualified class name of the component
     * @param classLoader the classloader to use to load schemas
     */
    public SchemaExplorer (String configType, String configClassName, ClassLoader classLoader)
    {
        super(classLoader);
        // PRECONDITIONS
        BasicUtils.assertNotNull("configType", configType);
        BasicUtils.assertNotNull("configClassName", configClassName);

        this.navigator = new SchemaNavigator(configType, configClassName, classLoader);
    }

    /**
     * Creates a schema explorer with a known root schema and schema loader.
     *
     * @param rootSchema the non-null root schema.
     * @param schemaLoader the non-null schema loader used to find any schemas required to resolve
     *         schema references.
     */
    SchemaExplorer(Schema rootSchema, SchemaLoader schemaLoader)
    {
        // PRECONDITIONS
        super(schemaLoader);
        BasicUtils.assertNotNull ("rootSchema", rootSchema);
        // The same loader is given to the consumer and the navigator, so both resolve references
        // alike.
        this.navigator = new SchemaNavigator(rootSchema, schemaLoader);
    }

    /**
     * This allows a schema explorer to be constructed with an existing schema navigator.
     *
     * @param navigator the non-null schema navigator. Use of this object sets up the schema loader
     *         to the same schema loader used by the navigator.
     */
    public SchemaExplorer (SchemaNavigator navigator)
    {
        // The consumer adopts the navigator's loader, keeping the two in step.
        super(navigator.getSchemaLoader());
        this.navigator = navigator;
    }

    /**
     * Provides the {@link SchemaLoader} used by this schema explorer to load schemas.
     *
     * @return the schema loader used by this schema explorer.
     */
    @Override
    public SchemaLoader getSchemaLoader ()
    {
        // Overridden so every lookup in this class uses the navigator's loader, even where a
        // constructor gave the consumer a separate default loader.
        return this.navigator.getSchemaLoader();
    }

    /**
     * Gets the types for the root of the schema being explored.
     * 
     * @return the types for the schema being explored, possibly {@code null}
     */
    public List<Schema.Type> getTypes()
    {
        // The empty path names the root schema.
        return this.getTypes(ROOT_SCHEMA_PATH);
    }
    
    /**
     * Gets the types for the subschema of a schema referenced by a path.
     * 
     * @param path the path referencing the subschema in the current schema navigator
     * @return the types for the subschema, possibly {@code null}
     */
    public List<Schema.Type> getTypes(String path)
    {
        // PRECONDITIONS
        BasicUtils.assertNotNull("path", path); //$NON-NLS-1$
        
        Schema schema;
        // Gives null both when the path has no schema and when its "type" is absent or invalid.
        if ((schema = this.navigator.getSchemaForPath(path)) == null)
            return null;
        return schema.getTypes();
    }

    /**
     * Gets the description for the root of the schema being explored.
     * 
     * @return the description for the schema being explored, possibly {@code null}
     */
    public String getDescription()
    {
        return this.getDescription(ROOT_SCHEMA_PATH);
    }
    
    /**
     * Gets the description for the subschema of a schema referenced by a path.
     * 
     * @param path the path referencing the subschema in the current schema
     * @return the description for the subschema, possibly {@code null}
     */
    public String getDescription(String path)
    {
        // PRECONDITIONS
        BasicUtils.assertNotNull("path", path); //$NON-NLS-1$
        
        // A path with no schema gives null, not an exception, because the helper accepts a null
        // schema.
        return getSchemaStringPropertyValue(
            this.navigator.getSchemaForPath(path),
            "description"); //$NON-NLS-1$
    }
    
    /**
     * Gets the content encoding for a subschema of a schema referenced by a path.
     * @param path the path referencing the subschema in the current schema navigator
     * @return the content encoding for the subschema, possibly {@code null}
     */
    public String getContentEncoding(String path)
    {
        // PRECONDITIONS
        BasicUtils.assertNotNull("path", path); //$NON-NLS-1$

        return getSchemaStringPropertyValue(
            this.navigator.getSchemaForPath(path),
            "contentEncoding"); //$NON-NLS-1$
    }

    /**
     * Gets the content media type for a subschema of a schema referenced by a path.
     * @param path the path referencing the subschema in the current schema navigator
     * @return the content media type for the subschema, possibly {@code null}
     */
    public String getContentMediaType(String path)
    {
        // PRECONDITIONS
        BasicUtils.assertNotNull("path", path); //$NON-NLS-1$

        return getSchemaStringPropertyValue(
            this.navigator.getSchemaForPath(path),
            "contentMediaType"); //$NON-NLS-1$
    }

    /**
     * Gets the schema for the {@code contentSchema} keyword for a subschema of a schema referenced by a path.
     * @param path the path referencing the subschema in the current schema navigator
     * @return the content schema for the subschema, possibly {@code null}
     */
    public Schema getContentSchema(String path)
    {
        // PRECONDITIONS
        BasicUtils.assertNotNull("path", path); //$NON-NLS-1$

        Schema schema;
        if ((schema = this.navigator.getSchemaForPath(path)) == null)
            return null;
        
        // Get the specification corresponding to this schema.
        JSONSchemaSpecification spec = JSONSchemaSpecificationFactory.getSpecification(schema.getMetaSchemaID());
        
        // Return a schema corresponding to the schema specified for the contentSchema keyword.
        return ApplicatorHelpers.createSchemaForApplicatorPropertyValue(spec, this.getSchemaLoader(), schema, "contentSchema"); //$NON-NLS-1$
    }

    /**
     * Gets the root schema reference for the schema explorer. This method returns the ID from the root schema.
     * @return the root schema reference for the schema explorer.
     */
    public SchemaReference getID()
    {
        return this.navigator.getRootSchema().getID();
    }

    /**
     * Gets the title for the root of the schema being explored.
     * 
     * @return the title for the schema being explored, possibly {@code null}
     */
    public String getTitle()
    {
        return getSchemaStringPropertyValue(this.navigator.getRootSchema(), "title"); //$NON-NLS-1$
    }
    
    /**
     * Determines whether a schema is marked as "readOnly". If a value is not specified,
     * then the schema is not read-only.
     * 
     * @param path the path referencing the subschema in the current schema
     * @return {@code true} if the schema for the property associated with the path
     *      is marked as read-only, {@code false} otherwise (including when a read-only
     *      value is not specified)
     */
    public boolean isReadOnly(String path)
    {
        // PRECONDITIONS
        BasicUtils.assertNotNull("path", path); //$NON-NLS-1$
        
        // A missing schema, a missing key and a non-boolean value all read as false.
        return getSchemaBooleanPropertyValue(
            this.navigator.getSchemaForPath(path),
            "readOnly"); //$NON-NLS-1$
    }
    
    /**
     * Determines whether a schema is marked as "writeOnly". If a value is not specified,
     * then the property schema is not write-only.
     * 
     * @param path the path referencing the subschema in the current schema
     * @return {@code true} if the schema for the property associated with the path
     *      is marked as write-only, {@code false} otherwise (including when a write-only
     *      value is not specified)
     */
    public boolean isWriteOnly(String path)
    {
        // PRECONDITIONS
        BasicUtils.assertNotNull("path", path); //$NON-NLS-1$
        
        return getSchemaBooleanPropertyValue(
            this.navigator.getSchemaForPath(path),
            "writeOnly"); //$NON-NLS-1$
    }
    
    /**
     * Gets the configuration type for the root schema being explored.
     * 
     * @return the configuration type for the root schema being explored, possibly {@code null}
     */
    public String getConfigType()
    {
        // A type held by the navigator wins. The schema's "configurationType" property is read
        // only when the navigator has none.
        if (this.navigator.getConfigType () != null)
        {
            return this.navigator.getConfigType();
        }
        else
        {
            return getSchemaStringPropertyValue(this.navigator.getRootSchema(),
                "configurationType"); //$NON-NLS-1$
        }
    }

    /**
     * Gets the configuration class name for the root schema being explored.
     * 
     * @return the configuration class name for the root schema being explored, possibly {@code null}
     */
    public String getConfigClassName()
    {
        // Same rule as getConfigType: the navigator's class name wins over the schema's
        // "configurationClassName" property.
        if (this.navigator.getConfigClassName() != null)
        {
            return this.navigator.getConfigClassName();
        }
        else
        {
            return getSchemaStringPropertyValue(this.navigator.getRootSchema(),
                "configurationClassName"); //$NON-NLS-1$
        }
    }

    /**
     * Gets the primary category for the root schema being explored.
     * @return the primary category, possibly {@code null}
     */
    public String getPrimaryCategory()
    {
        return getSchemaStringPropertyValue(this.navigator.getRootSchema(),
                "primaryCategory"); //$NON-NLS-1$
    }

    /**
     * Gets the other categories for the root schema being explored.
     * @return the other categories, never {@code null}
     */
    public Set<String> getOtherCategories()
    {
        final String propStr = "otherCategories"; //$NON-NLS-1$

        // Get the config value for the supplied string.
        ConfigValue configValue;
        ValueDescriptor<List<String>> stringListDesc;
        // Both checks must pass; a missing key or a value that is not a list of strings gives an
        // empty set, never null. Duplicates collapse and order is lost. A new set is returned each
        // call, so callers may change it.
        if (((configValue = this.navigator.getRootSchema().asConfigObject().get(propStr)) != null) &&
            ((stringListDesc = ValueDescriptorFactory.asStringList(propStr, configValue)) != null))
        {
            return new HashSet<>(stringListDesc.getValue());
        }

        return new HashSet<>();
    }

    /**
     * Gets the navigator used for schema navigation. The caller should treat the navigator as
     * a read-only resource.
     * @return a navigator referencing the schema.
     */
    SchemaNavigator getNavigator()
    {
        return this.navigator;
    }
    
    /**
     * Gets the string value of the property in the supplied schema with a valid
     * string property value.
     *
     * @param schema the schema in which to search for a property, possibly {@code null}
     * @param propertyName a non-null, non-empty field name
     * @return the string value of the property in the supplied schema if
     *      it has a valid non-empty string property value, {@code null} otherwise
     */
    private String getSchemaStringPropertyValue(Schema schema, String propertyName)
    {
        if (schema == null)
            return null;
        // An empty string counts as unset and becomes null, so callers only need to test for null.
        String val = getStringValue(schema.asConfigObject(), propertyName);
        if (val != null && val.isEmpty())
            return null;
        return val;
    }

    /**
     * Gets the boolean value of the property in the supplied schema with a valid
     * boolean property value.
     *
     * @param schema the schema in which to search for a property, possibly {@code null}
     * @param propertyName the non-null, non-empty field name
     * @return the boolean value of the property in the current schema if
     *      it has a valid boolean property value, {@code false} otherwise
     */
    private boolean getSchemaBooleanPropertyValue(Schema schema, String propertyName)
    {
        if (schema == null)
            return false;
        // Get the config value for the supplied string.
        ConfigValue configValue;
        ValueDescriptor<Boolean> booleanDesc;
        if (((configValue = schema.asConfigObject().get(propertyName)) != null) &&
            ((booleanDesc = ValueDescriptorFactory.asBoolean(propertyName, configValue)) != null))
        {
            return booleanDesc.getValue().booleanValue();
        }
        return false;
    }

    /**
     * Gets the root schema that was used to create the explorer.
     *
     * @return the root schema of the navigator
     */
    Schema getRootSchema()
    {
        return this.navigator.getRootSchema();
    }

    /**
     * Gets the enumeration values permitted on a property with a schema that is pointed to by the path.
     * This uses the JSON Schema {@code enum} keyword at the current location. Only boolean, number and
     * string values that are valid under the schema are returned.
     *
     * @param path the path to which the property schema is referenced
     * @return the enumeration values or {@code null} if there is no schema for the path or no
     *      enumeration values are specified (a schema of the single type {@code boolean} without
     *      enumeration values yields {@code true} and {@code false})
     */
    public Set<ConfigValue> getEnumeratedValues(String path)
    {
        // PRECONDITIONS
        BasicUtils.assertNotNull("path", path);

        // Get the schema from the navigator.
        Schema schema;
        if ((schema = this.navigator.getSchemaForPath(path)) == null)
            return null;
        
        Set<ConfigValue> enums;
        // Without "enum", only a schema whose type is exactly the single "boolean" gets true and
        // false. ["boolean","null"] or a missing type gives null.
        if ((enums = JSONSchemaSpecificationFactory.getSpecification(schema.getMetaSchemaID())
            .getSchemaEnumeratedValues(schema.asConfigObject())) == null)
        {
            List<Schema.Type> types;
            // Special case an enumeration with no "enum" keyword for a schema of type "boolean".
            if ((types = schema.getTypes()) != null &&
                    types.size() == 1 &&
                    types.get(0).equals(Schema.Type.BOOLEAN))
            {
                Set<ConfigValue> validatedEnums = new HashSet<ConfigValue>();
                validatedEnums.add(ConfigValueFactory.fromAnyRef(true));
                validatedEnums.add(ConfigValueFactory.fromAnyRef(false));
                return validatedEnums;
            }
            return null;
        }
        
        // Validate that the enumerated value matches the schema.
        Set<ConfigValue> validatedEnums = new HashSet<>();
        Validator enumValidator = new Validator(this.getSchemaLoader());
        for (ConfigValue enumVal : enums)
        {
            // Only scalar values are offered. Objects, lists and null entries in "enum" are
            // dropped without being validated.
            if (!(enumVal.valueType().equals(ConfigValueType.BOOLEAN) ||
                  enumVal.valueType().equals(ConfigValueType.NUMBER) ||
                  enumVal.valueType().equals(ConfigValueType.STRING)))
                continue;
            // A fresh problem list for each value keeps one value's errors from rejecting the
            // next. Values that fail the schema are dropped, so the result is an empty set, not
            // null, when every entry is invalid.
            ValidationProblemList problems = new ValidationProblemList();
            enumValidator.validate(ROOT_PROPERTY_VALUE_OWNER, enumVal, schema, problems);
            if (!problems.hasErrors())
                // Only add the enumerated value if it is valid for the schema.
                validatedEnums.add(enumVal);
        }
        return validatedEnums;
    }
    
    /**
     * Gets the string specifying the deprecation information in the supplied path.
     *
     * @param path the path to the property
     * @return the deprecation information for the schema specified by the path,
     *      possibly {@code null}
     */
    public String getDeprecationInfo(String path)
    {
        // PRECONDITIONS
        BasicUtils.assertNotNull("path", path);

        Schema schema;
        if ((schema = this.navigator.getSchemaForPath(path)) == null)
            return null;
        return JSONSchemaSpecificationFactory.getSpecification(schema.getMetaSchemaID())
            .getSchemaDeprecatedIndicator(schema.asConfigObject());
    }
    
    /**
     * Gets the formats explicitly specified for a string type within a sub-schema of the
     * schema specified by the current {@code SchemaExplorer}.
     * @param path the path of the property within the current object
     * @return the formats specified for the explored string type; {@code null} if
     *      there is no schema for the path
     */
    public List<String> getStringFormats(String path)
    {
        // PRECONDITIONS
        BasicUtils.assertNotNull("path", path);

        Schema schema;
        if ((schema = this.navigator.getSchemaForPath(path)) == null)
            return null;
        return JSONSchemaSpecificationFactory.getSpecification(schema.getMetaSchemaID()).getSchemaStringFormats(schema.asConfigObject());
    }

    /**
     * Gets the default value specified within a sub-schema of the schema specified by the current
     * {@code SchemaExplorer} for a property path. If the schema has no valid default value and
     * allows an object type, an object is built from the default values of its properties.
     * @param path the path of the property within the schema specified by the current location.
     * @return the default value for the property schema, {@code null} if there is no
     *      default value or if there is no schema for the property value
     */
    public ConfigValue getDefaultValue(String path)
    {
        // PRECONDITIONS
        BasicUtils.assertNotNull("path", path);

        // Defer to the potentially recursive method to resolve the default value.
        final Set<Schema> visited = new HashSet<>();
        // The visited set holds the schemas on the current descent path, so a schema reached
        // again through nested properties stops the descent.
        return this.getDefaultValue(path, visited);
    }
    
    /**
     * Gets the default value specified within a sub-schema of the schema specified by the current
     * {@code SchemaExplorer} for a property path.
     * <p>
     * This method is recursive for object properties. The {@code visited} set prevents
     * infinite recursion at the cost of no ability to produce a default value for recursive
     * schemas.
     * </p>
     * @param path the path of the property within the schema specified by the current location
     * @param visited the set of schema nodes visited on the current descent path
     * @return the default value for the property schema, {@code null} if there is no
     *      default value or if there is no schema for the property value
     */
    private ConfigValue getDefaultValue(String path, Set<Schema> visited)
    {
        Schema schema;
        if ((schema = this.navigator.getSchemaForPath(path)) == null)
            return null;
        
        // A schema that has already been visited yields no default value. This prevents
        // infinite recursion for recursive schemas.
        if (visited.contains(schema))
            return null;
        
        // The schema is marked before its default is checked, so even a schema with a valid
        // default counts as visited. Each property gets its own copy of the set, so a sibling
        // property whose schema equals one already seen still yields its default.
        visited.add(schema);
        
        List<Schema.Type> types = schema.getTypes();
        
        ConfigObject schemaConfigObject = schema.asConfigObject();

        // Get the valid "default" from the schema. It must be valid under the current schema,
        // otherwise it is ignored.
        ConfigValue defaultValue;
        // A valid "default" takes precedence, even for object schemas. An invalid one is ignored
        // without any report, and the object fallback is tried.
        if ((defaultValue = getValidValue(schema, schemaConfigObject,
            "default")) != null) //$NON-NLS-1$
            return defaultValue;
        
        // If the types cannot be obtained, a default value cannot be obtained.
        if (types == null)
            return null;
        
        // Only the first OBJECT entry is used; no other type produces a default. An object schema
        // whose properties have no defaults returns an empty object, not null.
        for (Schema.Type type : types)
        {
            // If an object is allowed, accumulate the default values of its properties.
            if (type.equals(Schema.Type.OBJECT))
            {
                // Build the object only for properties with non-null default values.
                ConfigObject objectDef = ConfigFactory.empty().root();
                // ConfigObject is immutable; each withValue below returns a new object, hence the
                // reassignment of objectDef.
                ObjectPropertiesHandlerDraft06 propertiesHandler = new ObjectPropertiesHandlerDraft06(this.getSchemaLoader());
                for (Map.Entry<String, Schema> entry : propertiesHandler.handleProperty(schema).getPropertiesSchemas().entrySet())
                {
                    String propName = entry.getKey();
                    // Each property schema is explored as the root of its own explorer with the
                    // shared loader, and the empty path selects that root. Each property gets a
                    // copy of the visited set, which holds only the schemas above it.
                    Schema propSchema = entry.getValue();
                    
                    // Get the default value for the property being processed.
                    ConfigValue propDef = new SchemaExplorer(propSchema, this.getSchemaLoader()).getDefaultValue(ROOT_SCHEMA_PATH, new HashSet<>(visited));
                    // Only add the property value if the default value exists.
                    if (propDef != null)
                        objectDef = objectDef.withValue(propName, propDef);
                }
                
                return objectDef;
            }
        }

        // There is no default value.
        return null;
    }
    
    /**
     * Gets a string value from a schema object with a given property name.
     * 
     * @param configObject the non-null schema object from which a property
     *      value is to be fetched
     * @param propStr a non-null, non-blank string field name to fetch as a string value
     * @return the valid string value from a schema object with the given property name,
     *      possibly blank or {@code null} if the property value is not a valid string
     */
    private String getStringValue(ConfigObject configObject, String propStr)
    {
        // Get the config value for the supplied string.
        ConfigValue configValue;
        ValueDescriptor<String> stringDesc;
        // A non-string value gives null. An empty string can come back;
        // getSchemaStringPropertyValue turns it into null.
        if (((configValue = configObject.get(propStr)) != null) &&
            ((stringDesc = ValueDescriptorFactory.asString(propStr, configValue, true)) != null))
        {
            return stringDesc.getValue();
        }
        return null;
    }
    
    /**
     * Gets the property if its value is a valid value under the schema.
     * 
     * @param schema the current schema under which the property value must validate
     * @param configObject the object that contains the property field with the given
     *      property name and value
     * @param property the property field to be examined
     * @return the property value if it is a valid value under the schema;
     *      may be {@code null} if the {@code property} is unspecified in the
     *      {@code configObject} or if the property value is not valid under the schema
     */
    private ConfigValue getValidValue(Schema schema, ConfigObject configObject, String property)
    {
        ConfigValue val = configObject.get(property);
        if (val != null)
        {
            // Ensure the value is valid under the current schema. If it is not valid,
            // then the value is ignored.
            ValidationProblemList problems = new ValidationProblemList();
            // A new Validator is made for each call. A value that breaks the schema's own rules is
            // treated as absent. "root" is only the owner name passed to the validator.
            new Validator(this.getSchemaLoader()).validate(ROOT_PROPERTY_VALUE_OWNER, val, schema, problems);
            if (!problems.hasErrors())
                return val;
        }
        return null;
    }

    /**
     * Gets the properties matching a provided path. If the provided path has a matching schema
     * with an object type, then the properties of that object are returned. Otherwise, the schema
     * of the path without its last element is used, and the properties of that object starting
     * with the last path element are returned.
     *
     * @param path the string path from the root of the configuration from which possible matching properties are being
     *        requested.
     * @return a sorted collection of possible matching property names, possibly {@code null}
     */
    public TreeSet<String> getMatchingProperties (String path)
    {
        // PRECONDITIONS
        BasicUtils.assertNotNull("path", path); //$NON-NLS-1$

        Schema schema;
        // Two modes. A path that resolves lists every property of its object schema. A path that
        // does not resolve is split into a parent path and a last element, and only properties of
        // the parent that start with that element are listed.
        if ((schema = this.navigator.getSchemaForPath(path)) == null)
        {
            // The path may be a prefix match at the current level of the hierarchy. Try to find the portion of the
            // path up to the last element of the path. If it can be found, then provide the prefix match possibilities.
            NavigatorPath navigatorPath = new NavigatorPath(path);
            String last;
            NavigatorPath start;
            if (((last = navigatorPath.lastPathElement()) == null) ||
                ((start = navigatorPath.startOfPath()) == null))
                return null;

            // Try to use the navigator to find the parent of the path.
            if ((schema = this.navigator.getSchemaForPath(start.toString())) == null)
                return null;

            // See if there are object properties with the given token as a prefix.
            List<Schema.Type> types;
            if ((types = schema.getTypes()) != null)
            {
                // Only the first OBJECT type is examined.
                for (Schema.Type type : types)
                {
                    if (type.equals(Schema.Type.OBJECT))
                    {
                        // Examine the properties at the schema to find matching properties.
                        ObjectPropertiesHandlerDraft06 propertiesHandler = new ObjectPropertiesHandlerDraft06(this.getSchemaLoader());
                        TreeSet<String> matches = new TreeSet<>();
                        for (String candidate : propertiesHandler.handleProperty(schema).getPropertiesSchemas().keySet())
                        {
                            // Prefix matching is case-sensitive; an empty last element would match
                            // every property.
                            if (candidate.startsWith(last))
                            {
                                matches.add(candidate);
                            }
                        }
                        // Returns an empty set, not null, when the parent is an object but nothing
                        // matches. null means the parent schema allows no object type.
                        return matches;
                    }
                }
            }

            return null;
        }
        else
        {
            // The path exists. See what properties can be found using the schema.
            List<Schema.Type> types;
            if ((types = schema.getTypes()) != null)
            {
                for (Schema.Type type : types)
                {
                    if (type.equals(Schema.Type.OBJECT))
                    {
                        ObjectPropertiesHandlerDraft06 propertiesHandler = new ObjectPropertiesHandlerDraft06(this.getSchemaLoader());
                        // Names come back in natural string order.
                        return new TreeSet<>(propertiesHandler.handleProperty(schema).getPropertiesSchemas().keySet());
                    }
                }
            }
            return null;
        }
    }
}
