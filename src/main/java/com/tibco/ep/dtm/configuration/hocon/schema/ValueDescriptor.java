package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

/**
 * A descriptor used to identify the origin of an JSONSchema value that was found during parsing.
 *
 * @param <T> The generified schema value's type.
 */
public class ValueDescriptor<T>
{
	/** The label to use with a `null` (root) value owner description */
	static final String ROOT_DESCRIPTION = "root";

	/** Describes what a schema value "owns" (e.g. "attribute value", "array element #1", etc.) */
	private final String valueOwnerDescription;

	/** The schema's value (may be null if appropriate for schema attribute). */
	private final T value;

	/** The location of the something being described. */
	private final ValidatorOrigin origin;

	/** Description of this what this value describes. */
	private final String description;


	/**
	 * Initialises a descriptor for an identifiable JSONSchema value with a simple description.
	 *
	 * @param valueOwnerDescription The context describing what the value "owns" (may be `null` to use "root" description).
	 *
	 * @param value The problematic JSONSchema value (may be null if appropriate for schema attribute).
	 *
	 * @param origin Where the problem occurred.
	 */
	ValueDescriptor(String valueOwnerDescription, T value, ValidatorOrigin origin)
	{
		// The default description is the value's toString(), or the text "null" for a null value.
		this(valueOwnerDescription, value, origin, (value == null) ? "null" : value.toString());
	}


	/**
	 * Initialises a descriptor for an identifiable Schema value with a custom description.
	 *
	 * @param valueOwnerDescription The context describing what the value "owns" (may be `null` to use {@link #ROOT_DESCRIPTION}).
	 *
	 * @param value The problematic HOCON element (may be null if appropriate for schema attribute).
	 *
	 * @param origin Where the problem occurred.
	 *
	 * @param description Textual description of what this value describes.
	 */
	ValueDescriptor(String valueOwnerDescription, T value, ValidatorOrigin origin, String description)
	{
		// Origin and description are mandatory, while value may be null.
		BasicUtils.assertNotNull("origin", origin);
		BasicUtils.assertNotNull("description", description);

		// A null owner is replaced with ROOT_DESCRIPTION, so getValueOwnerDescription never
		// returns null.
		this.valueOwnerDescription = (valueOwnerDescription == null) ? ROOT_DESCRIPTION : valueOwnerDescription;
		this.value = value;
		this.origin = origin;
		this.description = description;
	}

	/**
	 * Returns the label describing the owner of this value (never `null`).
	 *
	 * @return The value owner's description.
	 */
	public String getValueOwnerDescription()
	{
		return valueOwnerDescription;
	}

	/**
	 * Returns the problematic value (may be `null`).
	 *
	 * @return The raw value found in the document, or `null`.
	 */
	public T getValue()
	{
		return value;
	}

	/**
	 * Returns where the HOCON markup for the value is (never `null`).
	 *
	 * @return Where the HOCON value was found.
	 */
	public ValidatorOrigin getOrigin()
	{
		return origin;
	}

	/**
	 * Describes the value (or the value's type).
	 *
	 * @return Describes the value (or the value's type).
	 */
	public String getDescription()
	{
		return description;
	}


	/**
	 * Returns the description of the value followed by its origin.
	 *
	 * @return Description of the value and where it was found.
	 */
	@Override
	public String toString()
	{
		// The description is wrapped in angle brackets and followed by the origin with its
		// "At"/"In" preamble.
		return String.format("<%s> %s", description, origin.toStringWithPreamble());
	}
}
