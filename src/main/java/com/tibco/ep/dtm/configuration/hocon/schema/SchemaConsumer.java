package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.configuration.hocon.util.InternalErrorException;

import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Class that supports reference resolution when consuming a hierarchy
 * of schemas.
 */
public abstract class SchemaConsumer
{
    /*
     * The following constants specify the strings used in the configuration envelope.
     */
    /**
     * The JSON property name for the configuration within the envelope
     * JSON object that is the top-level JSON.
     */
    static final String ENVELOPE_CONFIGURATION_KEY = "configuration"; //$NON-NLS-1$
    /**
     * The JSON property name used for the type name within the envelope
     * JSON object that is the top-level JSON.
     */
    static final String ENVELOPE_TYPE_KEY = "type"; //$NON-NLS-1$
    /**
     * The filename extension of a JSON schema.
     */
    private static final String SCHEMA_SUFFIX = ".schema"; //$NON-NLS-1$

    /**
     * Manages loading JSON schemas.
     */
    private final SchemaLoader schemaLoader;

    /**
     * A list of schema references used to detect reference cycles during schema
     * consumption.
     */
    private final List<SchemaReference> referenceCycleDetectList = new ArrayList<>();

    /**
     * A mechanism to stack the schemas during traversal from the root schema
     * to a schema sub-node being examined.
     */
    private final Deque<Schema> dynamicScope = new ArrayDeque<>();

    /**
     * Creates a schema consumer that loads schemas from a location found on the default classloader's classpath.
     */
    public SchemaConsumer ()
    {
        // Uses a SchemaLoader built with its default classloader.
        this(new SchemaLoader());
    }

    /**
     * Creates a schema consumer that loads schemas from a location
     * found on the chosen classloader's classpath.
     *
     * @param classLoader the classloader to load schemas
     */
    public SchemaConsumer (ClassLoader classLoader)
    {
        this(new SchemaLoader(classLoader));
    }
    
    /**
     * Creates a schema consumer that uses the specified schema loader to load schemas.
     * 
     * @param schemaLoader the non-{@code null} schema loader used to load schemas
     */
    SchemaConsumer(SchemaLoader schemaLoader)
    {
        // PRECONDITIONS
        BasicUtils.assertNotNull("schemaLoader", schemaLoader); //$NON-NLS-1$

        this.schemaLoader = schemaLoader;
    }

    /**
     * Provides the classloader used to load schemas.
     *
     * @return the classloader used to load schemas.
     */
    public ClassLoader getClassLoader() {
        return schemaLoader.getClassLoader();
    }

    /**
     * Provides the {@link SchemaLoader} used to load schemas.
     * 
     * @return the schema loader to load schemas.
     */
    public SchemaLoader getSchemaLoader()
    {
        return this.schemaLoader;
    }
    
    /**
     * Gets the {@code ValueDescriptor} that references the schema specified by the
     * string value represented by the string in the {@code ValueDescriptor}.
     * <p>
     * <b>Note:</b> The value in the {@code ValueDescriptor} must
     * be a non-empty string. The {@code ValueDescriptor} is used to find the origin
     * for the descriptor to use in the {@code SchemaReference}.
     * </p>
     * <p>
     * <b>Note:</b> The schema is returned whether or not the schema can be located
     * in the class path for the consumer.
     * </p>
     * @param pkgName the package name for the class schema reference
     * @param classNameDesc the descriptor for the string identifying the class name of the schema
     * @return the descriptor for the schema reference
     */
    protected ValueDescriptor<SchemaReference> getSchemaDesc(
        String pkgName,
        ValueDescriptor<String> classNameDesc)
    {
        String classSchema = makeClassSchema(pkgName, classNameDesc.getValue());
        SchemaReference classSchemaReference;
        try
        {
            // The class name only becomes a classpath resource path here. No lookup is done, so a
            // missing schema is not detected at this point. A ValidationException from the
            // reference is rethrown unchecked.
            classSchemaReference = new SchemaReference(classSchema);
        }
        catch (ValidationException e)
        {
            // Convert the checked exception into an unchecked exception.
            throw new InternalErrorException(MessageFormat.format(SchemaMessageBundle.SCHEMA_REFERENCE_INVALID, classSchema), e);
        }
        // The origin of the class-name value is kept, so anything reported about this reference
        // points to where the class name was written.
        return ValueDescriptorFactory.asSchemaReference(null, classSchemaReference, classNameDesc.getOrigin());
    }

    /**
     * Gets the list of reference paths for detecting invalid cyclic schemas.
     *
     * @return the reference cycle detection list, never {@code null}.
     */
    public List<SchemaReference> getReferenceCycleDetectList()
    {
        // Returns the live list, not a copy. Whatever callers add or remove stays in this consumer
        // and affects later cycle checks.
        return this.referenceCycleDetectList;
    }

    /**
     * Gets a deque of the dynamic scope as a stack of the schemas traversed from the
     * root schema to the schema being consumed.
     * 
     * @return the dynamic scope, never {@code null}
     */
    public Deque<Schema> getDynamicScope()
    {
        // Returns the live deque, not a copy. Every traversal through this consumer pushes onto
        // the same stack.
        return this.dynamicScope;
    }

    /**
     * Maps the class name to a class schema.
     *
     * @param pkgName the non- {@code null}, string containing a package name for the class that can be resolved with a schema source
     * @param className the non- {@code null}, string containing a class name that be resolved to a class schema source,
     * @return the class schema name that maps to the class name.
     */
    private String makeClassSchema(String pkgName, String className)
    {
        // Only dots in the package are replaced. For example, package "a.b" and class "C" give
        // "/a/b/C.schema".
        return "/" + pkgName.replace('.',  '/') + "/" + className + SCHEMA_SUFFIX;
    }
}
