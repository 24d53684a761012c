package com.tibco.ep.dtm.configuration.hocon.schema;

import static com.tibco.ep.dtm.configuration.hocon.util.BasicUtils.assertNotNull;

import com.tibco.ep.dtm.configuration.hocon.schema.ConfigRenderer.RenderOptions;
import com.tibco.ep.dtm.configuration.hocon.schema.JSONSchemaSpecification.ApplicatorPropertyInfo;
import com.tibco.ep.dtm.configuration.hocon.schema.draft06.ObjectPropertiesHandlerDraft06;
import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigValue;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of known JSON schemas so they can be searched, browsed, and
 * otherwise manipulated.
 */
public class SchemaRegistry implements Iterable<SchemaRegistry.SchemaInfo> {

	private final static String INSENSITIVE_PREFIX = "(?i:"; //$NON-NLS-1$
	private final static String INSENSITIVE_SUFFIX = ")"; //$NON-NLS-1$
	
	/**
	 * Contains details about a particular schema, relating
	 * to docs, config class type, and other details helpful
	 * for building indexes and searching, and displaying
	 * information.
	 */
	public static class SchemaInfo implements Comparable<SchemaInfo> {
		private final Schema schema;
		private final String configClassName;
		private final String configType;
		private final String label;
		private final String description;
		private final String primaryCategory;
		private final Set<String> otherCategories; 
		private final String schemaResourcePath;
		private final SampleGenerator sampleGenerator;
		
		private static final String CONFIG_NAME_TEMPLATE = "sample-%s-document"; //$NON-NLS-1$
		private static final String DEFAULT_CONFIG_TYPE = "com.example.type"; //$NON-NLS-1$
		private static final String DEFAULT_CONFIG_CLASS_NAME = "SampleConfig"; //$NON-NLS-1$
		
		/**
		 * All descriptive fields come from the schema itself and any of them may be null. The
		 * sample generator receives the possibly-null class name.
		 */
		SchemaInfo(String schemaResourcePath, Schema schema, SchemaLoader schemaLoader) {
			SchemaNavigator nav = new SchemaNavigator(schema, schemaLoader);
			SchemaExplorer explorer = new SchemaExplorer(nav);
			description = explorer.getDescription();
			configType = explorer.getConfigType();
			configClassName = explorer.getConfigClassName();
			label = explorer.getTitle();
			primaryCategory = explorer.getPrimaryCategory();
			otherCategories = explorer.getOtherCategories();
			this.schemaResourcePath = schemaResourcePath;
			this.schema = schema;
			this.sampleGenerator = new SampleGenerator(nav, configClassName);
		}
		
		/**
		 * @return the resource path of the schema inside a jar or other
		 *         resource location to which the {@link SchemaLoader}
		 *         was pointed
		 */
		public String getSchemaResourcePath() { return schemaResourcePath; }
		
		/**
		 * @return the schema itself
		 */
		public Schema getSchema() { return schema; }
		
		/**
		 * @return the name of the class to which this schema
		 *         can be applied, or <code>null</code> if unknown
		 */
		public String getConfigClassName() { return configClassName; }
		
		/**
		 * @return the title of the schema, useful for quickly identifying the schema
		 *         in a list, or <code>null</code> if unknown
		 */
		public String getLabel() { return label; }
		
		/**
		 * @return a short description explain what the schema is about,
		 *         or <code>null</code> if unknown
		 */
		public String getDescription() { return description; }
		
		/**
		 * @return the configuration type of the schema indicating
		 *         what configuration format it applies to, or <code>null</code>
		 *         if unknown
		 */
		public String getConfigType() { return configType; }
		
		/**
		 * @return the primary category the schema document declares itself to be part of
		 */
		public String getPrimaryCategory() { return primaryCategory; }
		
		/**
		 * @return the other categories, if any, that this schema document declares
		 *         itself to also be part of
		 */
		public Set<String> getOtherCategories() { return new HashSet<String>(otherCategories); }
		
		/**
		 * Generates a sample configuration based on the schema.
		 * 
		 * @param requiredOnly if <code>true</code>, only required sections
		 *                     will be included, producing a minimum or "skeleton"
		 *                     configuration suitable as a starting point
		 * @return the sample configuration
		 */
		@Deprecated
		public Config getSampleConfig(boolean requiredOnly) {
			return sampleGenerator.getSampleConfig(requiredOnly);
		}
		
		/**
		 * Generates a sample configuration based on the schema.
		 * 
		 * @param generateBehavior controls what portions of the schema are used to
		 *                         generate the sample. The sample may be based solely on
		 *                         required values, all values, or only deviations from
		 *                         default values.
		 * @return the sample configuration
		 */
		public Config getSampleConfig(SampleGenerator.GenerateBehavior generateBehavior) {
			return sampleGenerator.getSampleConfig(generateBehavior);
		}
		
		/**
		 * @param requiredOnly if <code>true</code>, only required sections
		 *        will be included, otherwise all possible properties are included
		 * @return a sample configuration document based on the information
		 *         in this schema, in HOCON format
		 */
		public String getSampleDocument(boolean requiredOnly) {
			return getSampleDocument(new RenderOptions(), requiredOnly);
		}
		
		/**
		 * @param options how to render the configuration
		 * @param requiredOnly if <code>true</code>, only required sections
		 *        will be included, otherwise all possible properties are included
		 * @return a sample configuration document based on the information
		 *         in this schema, in HOCON format
		 */
		public String getSampleDocument(RenderOptions options, boolean requiredOnly) {
			
			assertNotNull("options", options); //$NON-NLS-1$
			
			// StringWriter does no real I/O, so the catch only satisfies the checked exception. It
			// returns an empty string.
			try (StringWriter sw = new StringWriter()) {
				getSampleDocument(options, requiredOnly, sw);
				return sw.toString();
			} catch (IOException e) {
				// not really possible
				return ""; //$NON-NLS-1$
			}
		}
		
		/**
		 * Writes a sample configuration document based on the information
		 * in this schema, in HOCON format.
		 * 
		 * @param requiredOnly if <code>true</code>, only required sections
		 *        will be included, otherwise all possible properties are included
		 * @param writer the location to which to write
		 * @throws IOException if an I/O error occurs
		 */
		public void getSampleDocument(boolean requiredOnly, Writer writer) throws IOException {
			getSampleDocument(new RenderOptions(), requiredOnly, writer);
		}
				
		/**
		 * Writes a sample configuration document based on the information
		 * in this schema, in HOCON format.
		 * 
		 * @param options how to render the sample configuration
		 * @param requiredOnly if <code>true</code>, only required sections
		 *        will be included, otherwise all possible properties are included
		 * @param writer the location to which to write
		 * @throws IOException if an I/O error occurs
		 */
		public void getSampleDocument(RenderOptions options, boolean requiredOnly,  Writer writer) throws IOException {
			
			assertNotNull("options", options); //$NON-NLS-1$
			assertNotNull("writer", writer); //$NON-NLS-1$
				
			// Everything below is set on localOptions. The caller's options object is only read,
			// here and for its header comment.
			RenderOptions localOptions = options.copyOf();
			
			String displayConfigType;
			// Only null falls back to the defaults below. An empty type or class name is used as
			// it is.
			if(this.configType != null) {
				displayConfigType = this.configType;
			} else {
				displayConfigType = DEFAULT_CONFIG_TYPE;
			}
			
			String displayConfigClassName;
			if(this.configClassName != null) {
				displayConfigClassName = this.configClassName;
			} else {
				displayConfigClassName = DEFAULT_CONFIG_CLASS_NAME;
			}
			
			// The header "***NONE***" marks an unset header and is replaced by a generated one
			// naming the type and class. Any other header, including an empty one, is kept as
			// given.
			if(options.getHeaderComment().equals("***NONE***")) { //$NON-NLS-1$
				if(requiredOnly) {
					localOptions.setHeaderComment(MessageFormat.format(
							SchemaMessageBundle.SCHEMA_REGISTRY_CONFIG_HEADER_TEMPLATE_REQUIRED_ONLY,
							displayConfigType,
							displayConfigClassName));
				} else {
					localOptions.setHeaderComment(MessageFormat.format(
							SchemaMessageBundle.SCHEMA_REGISTRY_CONFIG_HEADER_TEMPLATE_ALL,
							displayConfigType,
							displayConfigClassName));
				}
			}
			
			// The sample is always wrapped in an envelope with every value and property commented.
			// With class "SampleConfig" the envelope name is "sample-SampleConfig-document".
			localOptions
				.setWithEnvelope(true)
				.setEnvelopeType(displayConfigType)
				.setEnvelopeName(String.format(CONFIG_NAME_TEMPLATE, displayConfigClassName))
				.setCommentAllValues(true)
				.setPropertyComments(true);
			
			sampleGenerator.getSampleConfig(requiredOnly, localOptions, writer);
		}
		
		/**
		 * @inheritDoc
		 */
		@Override
		public boolean equals(Object o) {
			
			if(o == this) return true;
			if(!(o instanceof SchemaInfo)) return false;
			// Equality is by config type and class name only, ignoring resource path and schema.
			// Two schemas declaring the same pair count as one in the per-key sets, and
			// HashSet.add keeps the first one added. Two infos with both values null are equal.
			return Objects.equals(((SchemaInfo)o).configType, configType)
					&& Objects.equals(((SchemaInfo)o).configClassName, configClassName);
		}
		
		/**
		 * @inheritDoc
		 */
		@Override
		public int hashCode() {
			
			return Objects.hash(configType, configClassName);
		}
		
		/**
		 * @inheritDoc
		 */
		@Override
		public int compareTo(SchemaInfo to) {
			
			// Ordering is by resource path, not by the type/class pair used by equals. Two equal
			// infos can therefore compare as nonzero.
			return schemaResourcePath.compareTo(to.schemaResourcePath);
		}
	}
	
	/**
	 * A descriptor indicating how a particular schema matched
	 * a particular search, providing more details about the
	 * reason for the match than just the actual schema
	 */
	public class MatchDescriptor implements Comparable<MatchDescriptor> {
		
		private final SchemaInfo schemaInfo;
		private final String howMatched;
		
		private MatchDescriptor(SchemaInfo schemaInfo, String howMatched) {			
			assertNotNull("schemaInfo", schemaInfo); //$NON-NLS-1$
			assertNotNull("howMatched", howMatched); //$NON-NLS-1$
			this.schemaInfo = schemaInfo;
			this.howMatched = howMatched;			
		}
		
		/**
		 * @return the schema that matched the search
		 */
		public SchemaInfo getSchemaInfo() { return schemaInfo; }
		
		/**
		 * @return a description of how the schema matched
		 */
		public String getHowMatched() { return howMatched; }
		
		/**
		 * @inheritDoc
		 */
		@Override
		public boolean equals(Object o) {
			
			if(o == this) return true;
			if(!(o instanceof MatchDescriptor)) return false;
			MatchDescriptor md = (MatchDescriptor)o;
			
			// The same schema matched through different descriptions yields distinct descriptors.
			// A keyword search can therefore return one schema several times, once per way it
			// matched.
			return Objects.equals(md.howMatched, howMatched)
					&& Objects.equals(md.schemaInfo, schemaInfo);
		}
		
		/**
		 * @inheritDoc
		 */
		@Override
		public int hashCode() {
			
			return Objects.hash(howMatched, schemaInfo);
		}
		
		/**
		 * @inheritDoc
		 */
		@Override
		public int compareTo(MatchDescriptor to) {
			
			// Sorts by resource path, then by match description, so all matches for one schema
			// sort together.
			int res = this.schemaInfo.getSchemaResourcePath().compareTo(to.schemaInfo.getSchemaResourcePath());
			if(res != 0) return res;
			return howMatched.compareTo(to.howMatched);
		}
	}
	
	private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(SchemaRegistry.class);
	private final Map<String, SchemaInfo> byConfigTypeAndConfigClassName = new HashMap<String, SchemaInfo>();
	private final Map<String, Set<SchemaInfo>> byConfigType = new HashMap<String, Set<SchemaInfo>>();
	private final Map<String, Set<SchemaInfo>> byConfigClassName = new HashMap<String, Set<SchemaInfo>>();
	private final Map<String, Set<SchemaInfo>> byCategory = new HashMap<String, Set<SchemaInfo>>();
	private final Map<String, Set<MatchDescriptor>> byKeyword = new HashMap<String, Set<MatchDescriptor>>();
	private final SchemaLoader schemaLoader;
	
	/**
	 * Constructs the schema registry using a {@link SchemaLoader} that references the current
	 * thread's class loader
	 */
	public SchemaRegistry() {
		this(Thread.currentThread().getContextClassLoader());
	}
	
	/**
	 * Constructs the schema registry using a {@link SchemaLoader} that references the given
	 * class loader
	 * 
	 * @param classLoader the class loader
	 */
	public SchemaRegistry(ClassLoader classLoader) {
		
		assertNotNull("classLoader", classLoader); //$NON-NLS-1$
		
		DEBUG_LOGGER.debug("initializing schema registry from class loader {}", classLoader); //$NON-NLS-1$
		
		schemaLoader = new SchemaLoader(classLoader);
		
		// go through all services of type SchemaInfoProvider found on the class loader...
		for(SchemaInfoProvider provider : ServiceLoader.load(SchemaInfoProvider.class, classLoader)) {
			
			DEBUG_LOGGER.debug("found schema info provider {}", provider); //$NON-NLS-1$
			
			Set<String> schemaResourcePaths = provider.getSchemaResourcePaths();
			// A provider returning null or an empty set is skipped. A failing schema path never
			// aborts building the registry.
			if(schemaResourcePaths == null || schemaResourcePaths.size() == 0) {
				DEBUG_LOGGER.debug("schema info provider {} returns no schema resource paths, ignoring", provider); //$NON-NLS-1$
				continue;
			}
			
			// go through schema resource names
			for(String schemaResourcePath : provider.getSchemaResourcePaths()) {
				
				DEBUG_LOGGER.debug("loading information from schema at {}", schemaResourcePath);  //$NON-NLS-1$
				
				SchemaReference ref;
				try {
					// Paths that are not valid schema references are logged at debug level and
					// skipped.
					ref = new SchemaReference(schemaResourcePath);
				} catch(ValidationException e) {
					// ignore schema resource path if not valid path
					LoggingHelpers.debug(DEBUG_LOGGER, e);
					continue;
				}
				
				ValueDescriptor<SchemaReference> refDesc = ValueDescriptorFactory.asSchemaReference(
						null,
						ref,
						new ValidatorOrigin(SchemaMessageBundle.VALIDATOR_EXTERNAL_SCHEMA_DESC, -1));
				
				// load schema...
				SchemaLoadResult res = schemaLoader.load(refDesc);
				// A null result means the schema was not found, and errors are logged and skipped.
				// Neither reaches the caller of this constructor.
				if(res == null) {
					// no error thrown if schema couldn't be found; we'll just ignore
					DEBUG_LOGGER.debug("schema load of {} returns null, schema not found", schemaResourcePath); //$NON-NLS-1$
					continue;
				}
				if(res.hasErrors()) {
					// we'll log the errors but keep on moving
					LoggingHelpers.debug(DEBUG_LOGGER, res.toException());
					continue;
				}
				
				DEBUG_LOGGER.debug("successfully loaded schema from {}", schemaResourcePath);  //$NON-NLS-1$
				
				// got one; add it into various maps to allow lookup by type, class name, etc.
				SchemaInfo info = new SchemaInfo(schemaResourcePath, res.getSchema(), schemaLoader);
				// The type/class map needs both values non-empty. The class, type and category
				// maps each need only their own value.
				if(BasicUtils.isEmpty(info.getConfigClassName()) || BasicUtils.isEmpty(info.getConfigType())) {
					DEBUG_LOGGER.debug("not adding schema at {} to type/class map, missing type and/or class", schemaResourcePath);//$NON-NLS-1$
				} else {
					String key = info.getConfigType() + "." + info.getConfigClassName(); //$NON-NLS-1$
					// Keys are lower-cased so that getSchemaInfo is case-insensitive, and
					// getSchemaInfo must build and lower-case its key the same way. For example
					// type "com.example.type" and class "SampleConfig" give the key
					// "com.example.type.sampleconfig". A later schema with the same key replaces
					// the earlier one.
					byConfigTypeAndConfigClassName.put(key.toLowerCase(), info);
					DEBUG_LOGGER.trace("added schema at {} to type/class map with key {}", schemaResourcePath, key); //$NON-NLS-1$
				}
				if(BasicUtils.isEmpty(info.getConfigClassName())) {
					DEBUG_LOGGER.debug("not adding schema at {} to class map, missing class", schemaResourcePath); //$NON-NLS-1$
				} else {
					addToMap(info.getConfigClassName(), info, byConfigClassName);
					DEBUG_LOGGER.trace("added schema at {} to config class name map with key {}", schemaResourcePath, info.getConfigClassName());  //$NON-NLS-1$
				}
				if(BasicUtils.isEmpty(info.getConfigType())) {
					DEBUG_LOGGER.debug("not adding schema at {} to type map, missing type", schemaResourcePath); //$NON-NLS-1$
				} else {
					addToMap(info.getConfigType(), info, byConfigType);
					DEBUG_LOGGER.trace("added schema at {} to config type map with key {}", schemaResourcePath, info.getConfigType()); //$NON-NLS-1$
				}
				if(BasicUtils.isEmpty(info.getPrimaryCategory())) {
					DEBUG_LOGGER.debug("not adding schema at {} to category map by primary category, missing primary category", schemaResourcePath); //$NON-NLS-1$
				} else {
					addToMap(info.getPrimaryCategory(), info, byCategory);
					DEBUG_LOGGER.trace("added schema at {} to category map with key \"{}\"", schemaResourcePath, info.getPrimaryCategory());  //$NON-NLS-1$
				}
				for(String category: info.getOtherCategories()) {
					if(!BasicUtils.isEmpty(category)) {
						addToMap(category, info, byCategory);
					}
					DEBUG_LOGGER.trace("added schema at {} to category map with key \"{}\"", schemaResourcePath, category);  //$NON-NLS-1$
				}
				// The keyword index adds label and property names on top of the class, type and
				// categories.
				setupKeyMap(info, byKeyword);
			}
		}
		
		DEBUG_LOGGER.debug("schema registry load complete, {} config class names, {} config types, {} categories, {} keys", //$NON-NLS-1$
				byConfigTypeAndConfigClassName.size(), byConfigType.size(), byCategory.size(), byKeyword.size());
	}
	
	/**
	 * Creates the set for a key the first time it is seen. Adding an element equal to one already
	 * present leaves the set unchanged.
	 */
	private <T> void addToMap(String key, T info, Map<String, Set<T>> map) {
		Set<T> value = map.get(key);
		if(value == null) {
			value = new HashSet<T>();
			map.put(key, value);
		}
		value.add(info);	
	}
	
	private void setupKeyMap(SchemaInfo info, Map<String, Set<MatchDescriptor>> map) {
		
		DEBUG_LOGGER.trace("indexing schema at {} by class name, type, category, label, and properties", info.getSchemaResourcePath()); //$NON-NLS-1$
		
		if(!BasicUtils.isEmpty(info.getConfigClassName())) {
			addToMap(info.getConfigClassName(), new MatchDescriptor(info,
				MessageFormat.format(SchemaMessageBundle.SCHEMA_REGISTRY_DESC_WITH_CONFIG_CLASS_NAME,
					info.getConfigClassName())),
				map);
		}
		
		if(!BasicUtils.isEmpty(info.getConfigType())) {
			addToMap(info.getConfigType(), new MatchDescriptor(info,
				MessageFormat.format(SchemaMessageBundle.SCHEMA_REGISTRY_DESC_WITH_CONFIG_TYPE,
					info.getConfigType())),
				map);
		}
		
		if(!BasicUtils.isEmpty(info.getPrimaryCategory())) {
			addToMap(info.getPrimaryCategory(), new MatchDescriptor(info,
					MessageFormat.format(SchemaMessageBundle.SCHEMA_REGISTRY_DESC_WITH_CATEGORY,
						info.getPrimaryCategory())),
					map);
		}
		
		for(String category: info.getOtherCategories()) {
			if(!BasicUtils.isEmpty(category)) {
				addToMap(category, new MatchDescriptor(info,
						MessageFormat.format(SchemaMessageBundle.SCHEMA_REGISTRY_DESC_WITH_CATEGORY,
							category)),
						map);
			}
		}
		
		if(!BasicUtils.isEmpty(info.getLabel())) {
			addToMap(info.getLabel(), new MatchDescriptor(info,
					MessageFormat.format(SchemaMessageBundle.SCHEMA_REGISTRY_DESC_WITH_LABEL,
						info.getLabel())),
					map);
		}
		
		// properties
		setupPropertyMap(info.getSchema(), info, map);
	}
	
	private void setupPropertyMap(Schema schema, SchemaInfo schemaInfo, Map<String, Set<MatchDescriptor>> map) {
		
		// go through top-level properties in schema...
		for(String propName : new ObjectPropertiesHandlerDraft06(schemaLoader).handleProperty(schema).getPropertiesSchemas().keySet()) {
			addToMap(propName, new MatchDescriptor(schemaInfo,
					MessageFormat.format(SchemaMessageBundle.SCHEMA_REGISTRY_DESC_WITH_PROPERTY,
						propName)),
					map);
		}
		
		// The spec is picked by the metaschema ID the schema declares. Child references are built
		// from the applicator property name, plus the member key or list index, e.g. the property
		// name and "0" for the first list member.
		JSONSchemaSpecification specification = JSONSchemaSpecificationFactory.getSpecification(schema.getMetaSchemaID());
		specification.processApplicatorProperties(schema.asConfigObject(), new JSONSchemaSpecification.ApplicatorSchemaCallback() {

			@Override
			public void processSchema(ValueDescriptor<ConfigValue> schemaObjectDesc, ApplicatorPropertyInfo info) {
				setupPropertyMap(
					specification.createSchema(schemaObjectDesc.getValue(), schema.getID().createChildReference(info.getPropName())),
					schemaInfo,
					map);
			}
			
			@Override
			public void processSchemaAssocMember(ValueDescriptor<ConfigValue> schemaObjectDesc, ApplicatorPropertyInfo info, String key) {
				setupPropertyMap(
					specification.createSchema(schemaObjectDesc.getValue(), schema.getID().createChildReference(info.getPropName(), key)),
					schemaInfo,
					map);
			}
			
			@Override
			public void processSchemaListMember(ValueDescriptor<ConfigValue> schemaObjectDesc, ApplicatorPropertyInfo info, int index) {
				setupPropertyMap(
					specification.createSchema(schemaObjectDesc.getValue(), schema.getID().createChildReference(info.getPropName(), Integer.toString(index))),
					schemaInfo,
					map);
			}
		});
	}
	
	/**
	 * @inheritDoc
	 */
	@Override
	public Iterator<SchemaInfo> iterator() {
		
		// Iterates only the type/class map. Schemas lacking a type or class name are never
		// returned, and of several schemas sharing a type/class key only the last one loaded is
		// returned.
		return byConfigTypeAndConfigClassName.values().iterator();
	}
	
	/**
	 * @return all possible categories for the schemas found in the registry
	 */
	public Set<String> allCategories() {
		
		// The key set is a view backed by the map, so removing from it removes categories from the
		// registry.
		return byCategory.keySet();
	}
	
	/**
	 * @return all possible config types for the schemas found in the registry
	 */
	public Set<String> allConfigTypes() {
		
		// Backed view as well: removing a type here drops it from the type map.
		return this.byConfigType.keySet();
	}
	
	/**
	 * 
	 * @param configType a config type for schema lookup
	 * @return all possible config classes for the schemas found in the registry,
	 *         restricted to particular config type
	 */
	public Set<String> allConfigClassNamesInType(String configType) {
		
		assertNotNull("configType", configType); //$NON-NLS-1$
		
		Set<String> result = new HashSet<String>();
		// Exact, case-sensitive lookup. An unknown type gives an empty set. A schema with a type
		// but no class name contributes a null or empty entry.
		Set<SchemaInfo> typeSchemas = byConfigType.get(configType);
        if(typeSchemas != null) {
            for(SchemaInfo info : typeSchemas) {
                result.add(info.getConfigClassName());
            }
        }
        return result;
	}
	
	/**
	 * @param configType the configuration type
	 * @param configClassName the configuration class name
	 * @return the schema for config type and class name, or <code>null</code>
	 *         if unknown
	 */
	public SchemaInfo getSchemaInfo(String configType, String configClassName) {
		
		assertNotNull("configType", configType); //$NON-NLS-1$
		assertNotNull("configClassName", configClassName); //$NON-NLS-1$
		
		// Lookup ignores case, matching how keys were stored. Returns null when no schema was
		// registered under this pair.
		return byConfigTypeAndConfigClassName.get((configType + "." + configClassName).toLowerCase()); //$NON-NLS-1$
	}
	
	/**
	 * Gets all the schema information that matches a class name pattern
	 * 
	 * @param configClassNamePattern a pattern matching the config class
	 *        name
	 * @return the information for schemas with class names matching the given
	 *         pattern, or <code>null</code> if the pattern is not valid
	 * @throws PatternSyntaxException if the pattern is invalid
	 * @see Pattern
	 */
	public Set<SchemaInfo> getSchemaInfoMatchingConfigClassNamePattern(String configClassNamePattern) throws PatternSyntaxException {
		
		assertNotNull("configClassNamePattern", configClassNamePattern); //$NON-NLS-1$
		
		return getSchemaInfoMatchingPattern(configClassNamePattern, byConfigClassName);
	}
	
	/**
	 * Gets all the schema information that matches a class type pattern
	 * 
	 * @param configTypePattern a pattern matching the config type
	 * @return the information for schemas with class types matching the given
	 *         pattern, or <code>null</code> if the pattern is not valid
	 * @throws PatternSyntaxException if the pattern is invalid
	 * @see Pattern
	 */
	public Set<SchemaInfo> getSchemaInfoMatchingConfigTypePattern(String configTypePattern) throws PatternSyntaxException {
		
		assertNotNull("configTypePattern", configTypePattern); //$NON-NLS-1$
		
		return getSchemaInfoMatchingPattern(configTypePattern, byConfigType);
	}
	
	/**
	 * Gets all the schema information that matches a category pattern
	 * 
	 * @param categoryPattern a pattern matching the category or categories
	 * @return the information for schemas with categories matching the given
	 *         pattern, or <code>null</code> if the pattern is not valid
	 * @throws PatternSyntaxException if the pattern is invalid
	 * @see Pattern
	 */
	public Set<SchemaInfo> getSchemaInfoMatchingCategoryPattern(String categoryPattern) throws PatternSyntaxException {
		
		assertNotNull("categoryPattern", categoryPattern); //$NON-NLS-1$
		
		return getSchemaInfoMatchingPattern(categoryPattern, byCategory);
	}
	
	/**
	 * Gets all the schemas that match a keyword pattern, giving
	 * details about how the schema matched.
	 * 
	 * @param keywordPattern a pattern matching the keyword
	 * @return the information about schemas matching the keyword pattern
	 * @throws PatternSyntaxException if the pattern is not valid
	 */
	public Set<MatchDescriptor> getSchemaInfoMatchingKeywordPattern(String keywordPattern) throws PatternSyntaxException {
		
		assertNotNull("keywordPattern", keywordPattern); //$NON-NLS-1$
		
		return getSchemaInfoMatchingPattern(keywordPattern, byKeyword);		
	}
	
	private <T> Set<T> getSchemaInfoMatchingPattern(String pattern, Map<String, Set<T>> map) throws PatternSyntaxException {
		
		try {
			// we imply a case-insensitive match
			String insensitivePattern = pattern.startsWith(INSENSITIVE_PREFIX) && pattern.endsWith(INSENSITIVE_SUFFIX)
				? pattern
				: INSENSITIVE_PREFIX + pattern + INSENSITIVE_SUFFIX;
			
			// compiling pattern may generate exception
			Pattern p = Pattern.compile(insensitivePattern);
			Set<T> results = new HashSet<T>();
			
			for(Map.Entry<String, Set<T>> ent : map.entrySet()) {
				// Whole-key matches(), not find(), so a bare word only hits keys equal to it,
				// ignoring case. Keys in these maps keep their original case.
				if(p.matcher(ent.getKey()).matches() || p.matcher(ent.getKey().toLowerCase()).matches()) {
					results.addAll(ent.getValue());
				}
			}
			
			return results;
		} catch(PatternSyntaxException e) {
			
			// Only the wrapped pattern failed to compile. Compiling the caller's raw pattern
			// throws PatternSyntaxException when that pattern is itself invalid. If the raw
			// pattern compiles and only the wrapped form fails, null is returned instead.
			Pattern.compile(pattern);
			return null;
		}
	}
}
