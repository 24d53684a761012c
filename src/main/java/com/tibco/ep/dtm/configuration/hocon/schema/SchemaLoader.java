package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.schema.v2019_09.JSONSchemaSpecificationV2019_09;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.configuration.hocon.util.InternalErrorException;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigOriginFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigSyntax;
import com.typesafe.config.ConfigValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specialized class that can be used to load schemas.
 * <p>
 * Loaded schemas are cached for later requests.
 * <p>
 * Schemas can be loaded explicitly, by calling {@link #load(Schema)}, and implicitly, by loading
 * using a ValueDescriptor that contains the reference of the schema being loaded:
 *
 * <ul>
 *    <li>If the schema has previously been loaded, it is simply returned.</li>
 *    <li>Otherwise, the root schema (the base URI of the reference) is looked up in the cache.</li>
 *    <li>If the root schema is not cached, the loader attempts to load it from the classpath, using the
 *        translation table for references that are not classpath resources.</li>
 * </ul>
 * <p>
 * A schema whose external ID differs from its own ID is cached under both IDs, together with its
 * sub-schemas.
 */
public class SchemaLoader {
    /**
     * Internal debug logger for the class.
     */
    private static Logger DEBUG_LOGGER = LoggerFactory.getLogger(SchemaLoader.class);

    /**
     * Classpath scheme.
     */
    private static final String CLASSPATH_SCHEME = "classpath";

    private static final String DYNAMIC_REF_VALUE = "#";

    /**
     * Schema cache.
     */
    private final Map<SchemaReference, Schema> schemaCache;

    /**
     * Translation table of meta-schema references, gathered from all known specifications.
     */
    private final Map<SchemaReference, SchemaReference> translationTable;

    /**
     * Class loader.
     */
    private final ClassLoader classLoader;

    /**
     * Constructor for schema loader using the current thread's context class loader.
     */
    public SchemaLoader() {
        this(null);
    }

    /**
     * Constructor for schema loader using the specified class loader. If the class loader specified is null, the
     * current thread's context class loader is used.
     * @param classLoader Class loader; may be null.
     */
    SchemaLoader(ClassLoader classLoader) {
        schemaCache = new HashMap<>();
        translationTable = new HashMap<>();
        // The context class loader is captured once, at construction. A later change on the thread
        // does not affect this loader.
        this.classLoader = (classLoader == null) ? Thread.currentThread().getContextClassLoader() : classLoader;

        // Translations from all specifications share one table. If two specifications map the same
        // reference, the one iterated later wins.
        for (JSONSchemaSpecification specification : JSONSchemaSpecificationFactory.getSpecifications()) {
            translationTable.putAll(specification.getMetaSchemaTranslations());
        }
    }

    ClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * This is the live cache map, so changes made through it change what load returns.
     */
    public Map<SchemaReference, Schema> getInternalSchemaCache() {return schemaCache;}

    /**
     * Attempt to load a schema.
     * @param schemaReferenceDesc SchemaReference descriptor; cannot be null.
     * @return Schema; or null if the schema is not currently loaded and can't be auto-loaded.
     */
    SchemaLoadResult load(ValueDescriptor<SchemaReference> schemaReferenceDesc) {
        BasicUtils.assertNotNull("schemaReferenceDesc", schemaReferenceDesc);

        final SchemaReference schemaReference = schemaReferenceDesc.getValue();
        try {

            // see if it already is cached
            Schema schema;
            if ((schema = schemaCache.get(schemaReference)) != null) {
                // yes; return it
                DEBUG_LOGGER.trace("loading {}, returning cached value", schemaReference);
                return new SchemaLoadResult(schema);
            }

            DEBUG_LOGGER.trace("{} not cached, looking for root schema", schemaReference.getBaseURIAsSchemaReference());

            // not in cache; see if the root schema is there
            if ((schema = schemaCache.get(schemaReference.getBaseURIAsSchemaReference())) == null) {

                // root schema not there: see if we can auto-load it
                ConfigObject schemaObject;
                // A null here covers every failure in findAndParseSchema: no translation entry, no
                // path, missing resource and I/O error alike.
                if ((schemaObject = findAndParseSchema(schemaReference.getBaseURIAsSchemaReference())) == null) {
                    DEBUG_LOGGER.trace("attempted auto-loading root schema {} from classpath, not found",
                            schemaReference.getBaseURIAsSchemaReference());
                    // nope
                    return null;
                }

                // load and cache the root schema
                SchemaLoadResult res = load(schemaReference.getBaseURIAsSchemaReference(), schemaObject);

                // did it load successfully?
                if (res.hasErrors()) {
                    // no: return the errors
                    return res;
                }
            }

            // see if our schema is in the cache
            if ((schema = schemaCache.get(schemaReference)) == null) {

                // nope
                return null;
            }

            // yes.
            DEBUG_LOGGER.trace("returning schema {}", schemaReference);
            return new SchemaLoadResult(schema);
        } catch(ConfigException e) {
            // A parse or resolve failure still returns a result holding a schema, so callers
            // always get one. That schema is an empty 2019-09 object under the requested reference
            // and is not cached.
            Schema schema = JSONSchemaSpecificationV2019_09.INSTANCE.createSchema(ConfigFactory.empty().root(),
                    schemaReference);
            SchemaLoadResult errorResult = new  SchemaLoadResult(schema);
            String s = e.origin().description();
            String msg = e.getMessage();
            // Typesafe Config prefixes exception messages with the origin description and ": ", so
            // the extra 2 drops that separator. For example, "schema.conf: 4: Expected..." becomes
            // "Expected...". The message is left as is when it does not start with the
            // description.
            if (msg.startsWith(s)) {
                msg = msg.substring(s.length() + 2);
            }
            errorResult.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error, ValidationProblem.ProblemType.SchemaInvalid,
                    new ValidatorOrigin(e.origin()), msg));
            return errorResult;
        }
    }

    /**
     * Attempt to find and parse a schema in the classpath.
     * A reference that is not a classpath resource is checked against the translation table; if found, the
     * path of the translated reference is looked up in the classpath instead. Otherwise nothing is loaded.
     * <p>
     * The content is parsed and resolved, and the root object returned has an origin that includes the line
     * number and the URI, so errors will be properly reported (if any).
     * @param schemaReference Schema reference; must not be null.
     * @return ConfigObject representing the file contents; null if processing cannot continue for any reason,
     * or the parsed ConfigObject.
     */
    ConfigObject findAndParseSchema(SchemaReference schemaReference) throws ConfigException {


        // see if it's a schema that needs translation
        URI baseURI = schemaReference.getBaseURI();
        String path;
        // A URI with no scheme is treated as a classpath path, as is one with the classpath
        // scheme. Every other scheme needs a translation table entry.
        if (baseURI.getScheme() == null || baseURI.getScheme().equals(CLASSPATH_SCHEME)) {

            // already a classpath resource: use it
            DEBUG_LOGGER.trace("attempting auto-load of {}", schemaReference);
            path = baseURI.getPath();
        }
        else {

            // non-classpath URI: see if there's a translation table entry
            SchemaReference translationRef = translationTable.get(schemaReference);
            if (translationRef == null) {
                DEBUG_LOGGER.trace("ignoring auto-loading of {}, not classpath resource and no " +
                        "translation table entry found", schemaReference);
                return null;
            }
            DEBUG_LOGGER.trace("{} translates to {}", schemaReference, translationRef);
            path = translationRef.getBaseURI().getPath();
        }
        if (path == null) {
            return null;
        }

        // ensure relative path
        if (path.length() > 0 && path.charAt(0) == '/')
            path = path.substring(1);

        // open resource
        InputStream is = classLoader.getResourceAsStream(path);
        if (is == null) {
            return null;
        }

        // resource found.
        try {
            // Closing the reader also closes the resource stream.
            try (Reader r = new InputStreamReader(is, "UTF-8")) {
                ConfigParseOptions cpo = ConfigUtils.defaultConfigParseOptions(ConfigSyntax.CONF,
                        new ConfigUtils.DisabledIncluder(schemaReference.toString(),
                                SchemaMessageBundle.SCHEMA_LOADER_VALIDATION_SCHEMA_DESC), schemaReference.toString());
                ConfigObject obj = ConfigUtils.parseReader(r, cpo)
                        .resolve(ConfigUtils.defaultConfigResolveOptions())
                        .root();
                // The origin is replaced with the base URI, keeping the line number. Problems then
                // name the schema URI rather than the reader description passed to the parser.
                return obj.withOrigin(ConfigOriginFactory.newSimple(baseURI.toString())
                        .withLineNumber(obj.origin().lineNumber()));
            }
        }
        catch(UnsupportedEncodingException e) {
            // UTF-8 is always present on the Java platform, so this failure is reported as an
            // internal error rather than as a missing schema.
            throw new InternalErrorException(SchemaMessageBundle.SCHEMA_REFERENCE_INTERNAL_UNSUPPORTED_ENCODING, e);
        }
        catch (IOException e) {
            // Read failures are treated the same as a missing resource.
            return null;
        }
    }

    /**
     * Attempt to load a schema from a config object.
     * <p>
     * This method will cache the loaded schema, unless its {@code $schema} value cannot be processed.
     *
     * @param schemaReference Schema reference to cache the schema as.
     * @param schemaConfigObject Schema-as-a-ConfigObject to load; cannot be null.
     * @return     SchemaLoadResult containing schema; never null.
     */
    SchemaLoadResult load(SchemaReference schemaReference, ConfigObject schemaConfigObject) {
        JSONSchemaSpecification specification;

        // get the spec
        ConfigValue cv = schemaConfigObject.get("$schema");
        // Without $schema, 2019-09 is assumed.
        if (cv != null) {
            ValidationProblemList problems = new ValidationProblemList();
            specification = JSONSchemaSpecificationFactory.getSpecification(cv, problems);
            if (problems.getErrorCount() > 0) {
                // On $schema errors the 2019-09 specification still builds a schema, so the result
                // is never empty. Nothing is cached in that case.
                return new SchemaLoadResult(JSONSchemaSpecificationV2019_09.INSTANCE.createSchema(schemaConfigObject,
                        schemaReference), problems);
            }
        }
        else {
            specification = JSONSchemaSpecificationV2019_09.INSTANCE;
        }


        Schema schema = specification.createSchema(schemaConfigObject, schemaReference);

        // now load the schema
        load(schemaReference, schema);
        DEBUG_LOGGER.trace("loaded, validated, and cached root schema {}", schema.getID());
        return new SchemaLoadResult(schema);
    }

    /**
     * Add a schema to the schema loader's cache. If the schema is already in this cache, it is replaced. The schema's
     * id is used as the location of the schema in the cache.
     * @param schema the schema to place in the cache.
     */
    public void load(Schema schema) {
        BasicUtils.assertNotNull("schema", schema);
        load(schema.getID(), schema);
    }

    /**
     * Existing entries for the same references are replaced, not merged.
     */
    private void load(SchemaReference id, Schema schema) {
        addSchemaAndSubSchemasToCache(id, schema);
    }

    /**
     * Caches the schema and all of its subschemas.
     * @param externalID ID the schema is additionally cached as, if different from its own ID.
     * @param schema the parent schema.
     */
    private void addSchemaAndSubSchemasToCache(SchemaReference externalID, Schema schema) {
        JSONSchemaSpecification spec = JSONSchemaSpecificationFactory.getSpecification(schema.getMetaSchemaID());

        DEBUG_LOGGER.trace("caching schema {}", schema.getID());
        // The schema is cached under its own ID before its sub-schemas are walked. A later put for
        // the same key replaces the earlier entry.
        schemaCache.put(schema.getID(), schema);
        spec.processApplicatorProperties(schema.asConfigObject(), new SubSchemaCallback(schema.getID(),
                schema.asConfigObject(), spec));

        // if the external ID is different, cache under that as well
        if (!externalID.equals(schema.getID())) {
            DEBUG_LOGGER.trace("schema has different non-canonical ID, caching as {}", externalID);
            schemaCache.put(externalID, schema);
            spec.processApplicatorProperties(schema.asConfigObject(), new SubSchemaCallback(externalID,
                    schema.asConfigObject(), spec));
        }
    }

    /**
     * Method to find a child of a schema. Since $ids make schema relative to their base context, this method
     * is used to find a schema at the path in the parent where no $id has been specified.
     * @param parentSchema Parent schema to find child elements relative to.
     * @param childElements One or more elements to find a child. Multiple elements are found individually and must
     * be property names of objects.
     * @return Schema found at that child; or null if no schema is located there.
     */
    public Schema findChild(Schema parentSchema, ValidatorOrigin childOrigin, String description,
                              String ... childElements) {
        BasicUtils.assertNotNull("parentSchema", parentSchema);
        BasicUtils.assertNotNull("childOrigin", childOrigin);

        // get the ID of the child
        SchemaReference childRef = parentSchema.getID().createChildReference(childElements);
        // The child is resolved through the normal load path, so a root that is not yet cached may
        // be auto-loaded from the classpath.
        SchemaLoadResult res = load(ValueDescriptorFactory.asSchemaReference(parentSchema.getID().toString(), childRef,
                childOrigin, description));
        return (res == null) ? null : res.getSchema();
    }

    /**
     * The callback is called once per applicator sub-schema. It names the child from the parent
     * reference plus the property name, the member key or the list index, then recurses. Nested
     * sub-schemas are therefore cached to any depth.
     */
    private class SubSchemaCallback implements JSONSchemaSpecification.ApplicatorSchemaCallback {
        private final SchemaReference parentRef;
        private final JSONSchemaSpecification specification;

        private SubSchemaCallback(
                SchemaReference parentRef,
                ConfigObject schemaObject,
                JSONSchemaSpecification specification) {
            this.parentRef = parentRef;
            this.specification = specification;
        }

        @Override
        public void processSchema(ValueDescriptor<ConfigValue> schemaObjectDesc,
                                  JSONSchemaSpecification.ApplicatorPropertyInfo info) {
            SchemaReference childRef = parentRef.createChildReference(info.getPropName());
            Schema childSchema = specification.createSchema(schemaObjectDesc.getValue(), childRef);
            addSchemaAndSubSchemasToCache(childRef, childSchema);
        }

        @Override
        public void processSchemaAssocMember(ValueDescriptor<ConfigValue> schemaObjectDesc,
                                             JSONSchemaSpecification.ApplicatorPropertyInfo info,
                                             String key) {
            SchemaReference childRef = parentRef.createChildReference(info.getPropName(), key);
            Schema childSchema = specification.createSchema(schemaObjectDesc.getValue(), childRef);
            addSchemaAndSubSchemasToCache(childRef, childSchema);
        }

        @Override
        public void processSchemaListMember(ValueDescriptor<ConfigValue> schemaObjectDesc,
                                            JSONSchemaSpecification.ApplicatorPropertyInfo info,
                                            int index) {
            // A list member's index becomes a path element as decimal text, for example 0 becomes
            // "0".
            SchemaReference childRef = parentRef.createChildReference(info.getPropName(),
                    Integer.toString(index));
            Schema childSchema = specification.createSchema(schemaObjectDesc.getValue(), childRef);
            addSchemaAndSubSchemasToCache(childRef, childSchema);
        }
    }

    /**
     * Resolved a $ref or $recursiveRef into a schema, loading it if necessary to do so.
     * @param refResult Value found in a $ref or $recursiveRef property, once it has been decoded and made
     * fully absolute using the base URI of the currently-running schema. Must not be null.
     * @param problems Problem list to place problems in; must not be null. Note that problems may be
     *                 placed in the list even if the method returns null.
     * @param cycleDetect Cycle detection list; must not be null; may be empty.
     * @param dynamicScope Dynamic scoping stack to use to resolve recursive reference anchors; must not be null;
     *                     may be empty. This must be in the reverse order specified in the JSON Schema specification,
     *                     that is the last pushed schema to be pushed must be the first one removed.
     * @return Schema ref points to; or null if it can't be found, or if a cycle is detected.
     */
    public Schema resolveReference(ReferenceResult refResult,
                                   ValidationProblemList problems,
                                   List<SchemaReference> cycleDetect,
                                   Deque<Schema> dynamicScope) {

        BasicUtils.assertNotNull("refResult", refResult);
        BasicUtils.assertNotNull("problems", problems);
        BasicUtils.assertNotNull("cycleDetect", cycleDetect);
        BasicUtils.assertNotNull("dynamicScope", dynamicScope);

        ValueDescriptor<SchemaReference> refDesc = refResult.getRefDesc();
        SchemaReference ref = refDesc.getValue();

        // are we in a cycle?
        if (cycleDetect.contains(ref)) {

            // yup
            cycleDetect.add(ref);
            problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error,
                    ValidationProblem.ProblemType.SchemaInvalid, refDesc.getOrigin(),
                    MessageFormat.format(SchemaMessageBundle.SCHEMA_LOADER_SCHEMA_REFERENCE_CYCLE_ERROR,
                            cycleDetect.stream().map(Object::toString).collect(Collectors.joining(" -> ")))));
            return null;
        }

        // load the schema referenced
        cycleDetect.add(ref);
        SchemaLoadResult resolvedSchemaResult = load(refDesc);

        // was the schema successfully resolved?
        if (resolvedSchemaResult == null) {
            // no: create error message
            problems.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error,
                    ValidationProblem.ProblemType.SchemaNotFound, refDesc.getOrigin(),
                    MessageFormat.format(SchemaMessageBundle.SCHEMA_LOADER_SCHEMA_NOT_FOUND,
                            refDesc.getValueOwnerDescription(), refDesc.getValue())));
            return null;
        } else {
            // Problems from loading are copied even when a schema is returned, so the caller also
            // sees schema errors on success.
            problems.addAll(resolvedSchemaResult);
        }
        Schema resolvedSchema = resolvedSchemaResult.getSchema();

        // if the ref is not dynamic, return it as-is
        if (!refResult.isDynamic()) {

            // yup
            return resolvedSchema;
        }

        DEBUG_LOGGER.trace("resolving dynamic reference {}", refDesc);

        // without a recursive anchor on the target, the reference is lexical
        boolean recursiveAnchor = getRecursiveAnchor(resolvedSchema);
        // A dynamic reference whose target does not have $recursiveAnchor true resolves exactly
        // like a plain $ref.
        if (!recursiveAnchor) {
            // no anchor, or explicit false: treat as lexical reference
            DEBUG_LOGGER.trace("target {} has no recursive anchor, or a recursive anchor setting of false, treating " +
                    "as lexical reference", resolvedSchema);
            return resolvedSchema;
        }

        DEBUG_LOGGER.trace("target {} has a recursive anchor setting of true, looking for dynamic reference",
                resolvedSchema);

        // roll up the dynamic stack from the outermost and find the first one with the recursive anchor
        // annotation as per the JSON Schema spec
        for (Iterator<Schema> i = dynamicScope.descendingIterator(); i.hasNext(); ) {

            Schema scopeElt = i.next();
            if (getRecursiveAnchor(scopeElt)) {
                DEBUG_LOGGER.trace("scope element {} is outermost with a recursive anchor setting of true, " +
                        "setting as reference target for {}", scopeElt, refDesc);
                return scopeElt;
            }
        }

        // if there isn't one, then use this schema as a lexical reference
        DEBUG_LOGGER.trace("no scope elements with a recursive anchor setting of true, " +
                "treating {} as a lexical reference", refDesc);
        return resolvedSchema;
    }

    /**
     * Gets a recursive anchor flag value. This flag is set by specifying the {@code $recursiveAnchor} property
     * with a boolean of true.
     * @param schema constructed schema.
     * @return If flag value is specified, return its value as a boolean. If flag is not specified, or if the
     * value is not a boolean, false is returned.
     */
    private boolean getRecursiveAnchor(Schema schema) {
        ConfigValue cv = schema.asConfigObject().get("$recursiveAnchor");
        if (cv == null) {
            return false;
        } else {
            // A value that is not a boolean decodes to null and is read as false, the same as an
            // absent property.
            ValueDescriptor<Boolean> boolDesc = ValueDescriptorFactory.asBoolean(null, cv);
            if (boolDesc == null) {
                return false;
            } else {
                return boolDesc.getValue();
            }
        }
    }

    /**
     * Return a reference descriptor for a schema, by processing a $ref or $recursiveRef property. In both cases,
     * the reference is resolved against the ID of the schema.
     * @param schema Schema to get the reference descriptor for.
     * @return ReferenceResult, if there is a $ref or $recursiveRef property specified in the schema and its value
     * can be decoded as a reference. Otherwise, null is returned.
     */
    public ReferenceResult getReference(Schema schema) {

        BasicUtils.assertNotNull("schema", schema);

        // recursiveRef gets priority over ref
        ConfigValue refValue = schema.asConfigObject().get("$recursiveRef");
        boolean dynamic;
        if (refValue == null) {

            // $recursiveRef not found, try $ref
            refValue = schema.asConfigObject().get("$ref");
            if (refValue == null) {

                // no refs
                return null;
            } else {

                // found $ref
                dynamic = false;
            }
        } else {

            // found $recursiveRef. There is a chance it's not dynamic
            if (refValue.unwrapped().toString().equals(DYNAMIC_REF_VALUE)) {

                // unwrapped value is a string "#"; assume dynamic
                dynamic = true;
            } else {

                // string not "#"; act like a straight $ref
                dynamic = false;
            }
        }

        // we found a ref: decode it and make it absolute
        ValueDescriptor<SchemaReference> d;
        // Decoding problems go into a throwaway list, so an undecodable value silently yields
        // null.
        if ((d = ValueDescriptorFactory.asSchemaReference("$ref", refValue,
                new ValidationProblemList())) == null) {
            return null;
        }

        // return the ref, resolved against the schema's ID
        return new ReferenceResult(ValueDescriptorFactory.asSchemaReference("$ref",
                schema.getID().resolve(d.getValue()), d.getOrigin()), dynamic);
    }

    /**
     * Class representing a reference result, as returned by {@link #getReference(Schema)}.
     */
    public class ReferenceResult {

        /**
         * Reference itself.
         */
        private final ValueDescriptor<SchemaReference> refDesc;

        // dynamic flag
        private final boolean dynamic;

        /**
         * Constructor.
         * @param refDesc Reference itself; must not be null.
         */
        private ReferenceResult(ValueDescriptor<SchemaReference> refDesc, boolean dynamic) {
            this.refDesc = refDesc;
            this.dynamic = dynamic;
        }

        /**
         * Accessor method for reference.
         * @return Reference itself, fully resolved.
         */
        public ValueDescriptor<SchemaReference> getRefDesc() {
            return refDesc;
        }

        /**
         * Accessor method for dynamic flag.
         * @return Dynamic flag.
         */
        public boolean isDynamic() {
            return dynamic;
        }
    }
}
