package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigOrigin;
import com.typesafe.config.ConfigOriginFactory;

import java.text.MessageFormat;

/**
 * Describes the origin of some HOCON markup during validation.
 */
public class ValidatorOrigin
{
	/** The origin of something in the document. */
	private final String location;

	/** The optional line number of the something in the document. A value of -1 means "no line number". */
	private final int lineNumber;


	/**
	 * Initializes a new descriptor for something found at the given HOCON origin.
	 *
	 * @param hoconOrigin Contains the location and line number of the something.
	 */
	public ValidatorOrigin(ConfigOrigin hoconOrigin)
	{
		BasicUtils.assertNotNull("hoconOrigin", hoconOrigin);

		String description = hoconOrigin.description();
		this.lineNumber = hoconOrigin.lineNumber();

		// The library's description ends in ":<line>" when a line number is known. For example,
		// "a.conf: 12" leaves location "a.conf".
		if( hoconOrigin.lineNumber() == -1 ) location = description;
		else {
			// Strip the trailing ":<line>" from the description
			int colon = description.lastIndexOf(':');
			// lastIndexOf removes only the final ":<line>" part, so colons earlier in the location
			// are kept.
			if( colon == -1 ) location = description;
			else location = description.substring(0, colon);
		}
	}

	/**
	 * Initializes a new descriptor for something at the given location.
	 *
	 * @param location Where the something is declared.
	 */
	public ValidatorOrigin(String location)
	{
		this(location, -1);
	}


	/**
	 * Initializes a new descriptor for something at the given location and line number.
	 *
	 * @param location Where the something is declared.
	 *
	 * @param lineNumber The line number within <code>location</code> where the something is declared.
	 */
	public ValidatorOrigin(String location, int lineNumber)
	{
		BasicUtils.assertNotNull("location", location);

		this.location = location;
		this.lineNumber = lineNumber;
	}

	/**
	 * Returns the location (source-file etc.) of this instance.
	 *
	 * @return Where this is declared.
	 */
	public String getLocation()
	{
		return location;
	}

	/**
	 * Returns the line number within the location of this instance, or -1 if not declared.
	 *
	 * @return The line number within {@link #getLocation()} where this is declared.
	 */
	public int getLineNumber()
	{
		return lineNumber;
	}

	/**
	 * Returns a description of the originating location.
	 *
	 * @return Description of where the problem occurred.
	 */
	@Override
	public String toString()
	{
		if( lineNumber > -1 ) return MessageFormat.format(SchemaMessageBundle.VALIDATOR_ORIGIN_PLAIN, location, lineNumber);
		else return location;
	}

	/**
	 * Returns a description of the originating location prefixed by a preamble ("At" or "In").
	 *
	 * @return Description of where the problem occurred.
	 */
	public String toStringWithPreamble()
	{
		if( lineNumber > -1 ) return MessageFormat.format(SchemaMessageBundle.VALIDATOR_ORIGIN_AT, location, lineNumber);
		else return MessageFormat.format(SchemaMessageBundle.VALIDATOR_ORIGIN_IN, location, lineNumber);

	}

	/**
	 * Converts this validator origin into a corresponding HOCON origin so that it can be used in the construction
	 * of a HOCON exception.
	 *
	 * @return The equivalent HOCON configuration origin.
	 */
	public ConfigOrigin toHOCONOrigin()
	{
		return ConfigOriginFactory.newSimple(location).withLineNumber(lineNumber);
	}
}
