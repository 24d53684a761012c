package com.tibco.ep.dtm.configuration.hocon.schema;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Given navigation from one schema to another defined by
 * a string that has semantic meaning based on the type of
 * the current schema, returns the next schema in the traversal.
 */
public abstract class TypeNavigator {
	
	/**
	 * Created with getClass(), so messages are logged under the concrete navigator's name rather
	 * than TypeNavigator.
	 */
	private final Logger logger = LoggerFactory.getLogger(getClass());
	
	/**
	 * Constructor provided for derived class
	 */
	protected TypeNavigator() {}
	
	/**
	 * @return the logger
	 */
	public Logger getLogger() { return logger; }
	
	/**
	 * Finds the next particular schema in a schema traversal.
	 * 
	 * @param inSchema the schema that is the start of the traversal
	 * @param navigator the overall {@link SchemaNavigator}
	 * @param path the remaining path to traverse
	 * @return the schema of the traversal, or <code>null</code> if it
	 *         could not be found
	 */
	public abstract Schema getSchemaForPath(Schema inSchema, SchemaNavigator navigator, NavigatorPath path);
}
