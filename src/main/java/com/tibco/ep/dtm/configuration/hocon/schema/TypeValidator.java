package com.tibco.ep.dtm.configuration.hocon.schema;

import static com.tibco.ep.dtm.configuration.hocon.util.BasicUtils.assertNotNull;

import com.typesafe.config.ConfigValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A validator applied to a specific JSON type
 */
public abstract class TypeValidator {
	
	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Runs in array order on every validate call. An empty array makes the base validate do
	 * nothing.
	 */
	private final TypeValidator[] composedTypeValidators;
	
	/**
	 * Constructor provided for derived classes
	 * 
	 * @param composedTypeValidators any applicable composed type validators
	 *        that should be invoked in addition to any type-specific 
	 *        validations; may be empty. Top-level list should not
	 *        include composed-type validations of its own.
	 */
	protected TypeValidator(TypeValidator[] composedTypeValidators) {
		
		// The array may be empty but not null, since validate iterates it directly.
		assertNotNull("composedTypeValidators", composedTypeValidators); //$NON-NLS-1$
		
		this.composedTypeValidators = composedTypeValidators;
	}
	
	/**
	 * @return the logger
	 */
	public Logger getLogger() { return logger; }
	
	/**
	 * Returns <code>true</code> if the given value is valid
	 * relative to the schema type.
	 * 
	 * @param value the value
	 * @return <code>true</code> if the given value is valid
	 */
	public abstract boolean isValidInstance(ConfigValue value);
	
	/**
	 * Validates a value
	 * 
	 * @param schema the schema describing how the value is
	 *               to be interpreted
	 * @param validator the overall validator
	 * @param valueOwnerDesc a description of the owner of the value.
	 *        If this value is for <code>null</code>, value owner
	 *        description is meaningless.
	 * @param configValue the value itself
	 * @param problems the problems discovered
	 */
	@SuppressWarnings("nls")
	public void validate(
			Schema schema,
			Validator validator,
			String valueOwnerDesc,
			ConfigValue configValue,
			ValidationProblemList problems) {
				
		// Every composed validator runs against the same value and schema, and all their problems
		// accumulate in the one list. A failing validator does not stop the ones after it.
		for(TypeValidator tv : composedTypeValidators) {
			tv.validate(schema, validator, valueOwnerDesc, configValue, problems);
		}		
	}
}
