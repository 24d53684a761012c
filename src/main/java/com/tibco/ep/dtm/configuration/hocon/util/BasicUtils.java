package com.tibco.ep.dtm.configuration.hocon.util;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** 
 * Basic utility methods
 *
 */
public class BasicUtils
{
    /**
     * OS code for default, base Unix configuration
     */
    public static final String OS_CODE_DEFAULT = "baseUnix";

    /**
     * OS code for Mac OSX-based machines
     */
    public static final String OS_CODE_OSX = "macos_x86_64";

    /**
     * Legacy OS code for Mac OSX-based machines
     */
    public static final String LEGACY_OS_CODE_OSX = "osx_x86_64";

    /**
     * OS code for Linux x86_64-based machines
     */
    public static final String OS_CODE_LINUX = "linux_x86_64";
    /**
     * OS code for Linux aarch64-based machines
     */
    public static final String OS_CODE_LINUX_AARCH64 = "linux_aarch64";
	
	/**
	 * OS code for Windows x86_64-based machines
	 */
    public static final String OS_CODE_WINDOWS = "windows_x86_64";

    /**
     * Name of built-in property for weaver dtm node name
     */
    public static final String BUILTIN_NODE_NAME = "EP_NODE_NAME";

	/**
	 * When set, getDTMOSCode returns this value as is, even if it is not one of the known codes.
	 */
	static final String SYS_PROP_OS_CODE = "com.tibco.ep.dtm.nodeinstall.osCode";

	/**
	 * Returns true if a String is empty (or null)
	 * 
	 * @param s String to test for being empty
	 * @return True if String is empty (null or length 0)
	 */
	public static boolean isEmpty( String s ) {
		// A null string counts as empty, just like "".
		return (s == null) || (s.length() == 0);
	}

	/**
	 * Generate a predictable ordering over a Map of String keys
	 * 
	 * @param input Map with String keys
	 * @return Map with predictable ordering
	 */
	public static <T> Map<String, T> predictableOrder( Map<String, T> input ) {
		assertNotNull( "input", input );
		// The TreeMap is a new map sorted by natural String order; later changes to it do not
		// touch the input map.
		return new TreeMap<String, T>( input );
	}

	/**
	 * Generate a predictable ordering over a Collection of values
	 *
	 * @param input  Collection of values
	 * @return Set with predictable ordering
	 */
	public static <T> Set<T> predictableOrder( Collection<T> input ) {
		assertNotNull( "input", input );
		// Elements must be mutually Comparable. Elements that compare equal collapse into one, so
		// the result may be smaller than the input.
		return new TreeSet<T>( input );
	}

	/**
	 * Assert that the parameter is not null
	 * <p>
	 * If argument is null, throws a NullPointerException with a standard 
	 * message, containing the name of the parameter that was null.
	 * 
	 * @param argName String name of the parameter to test
	 * @param arg parameter instance to test for null
	 * @throws NullPointerException if the arg is null
	 */
	public static void assertNotNull( String argName, Object arg )
		throws NullPointerException
	{
		if( arg == null ) {
			throw new NullPointerException( 
				MessageFormat.format( UtilMessageBundle.BASIC_UTILS_NULL_VALUE, argName ) );
		}
	}

	/**
	 * Quote a path key that contains a '.' character using JSON syntax.
	 * 
	 * @param input Key to quote. Must not contain any double-quote characters. Must not be null.
	 * @return Quoted key, with leading and trailing quotes
	 * @throws NullPointerException if input is null
	 */
	public static String quoteKey( String input ) {
		assertNotNull( "input", input );
		
		// Inner characters are not escaped, which is why double quotes are not allowed in the
		// input. For example, a.b becomes "a.b".
		return new StringBuffer().append( '"' ).append( input ).append( '"' ).toString();
	}
	
	/**
	 * Get os code(s) for the Weaver DTM build, on the machine running the JVM.
	 * 
	 * Checks for system property {@value #SYS_PROP_OS_CODE} as an override; if present, 
	 * returns that.
	 * 
	 * Returns {@link #OS_CODE_WINDOWS} if running on Windows x86_64,
	 * {@link #OS_CODE_LINUX} if running on Linux x86_64,
	 * {@link #OS_CODE_LINUX_AARCH64} if running on Linux aarch64,
	 * {@link #OS_CODE_OSX} if running on Mac OS X,
	 * {@link #OS_CODE_DEFAULT} otherwise.</li>
	 * 
	 * @return String os code(s) for Weaver DTM build, On many platforms this will be an
	 * array of 1 element, however on Mac OS X it will be an array of 2 elements containing
	 * the modern code followed by the legacy code.
	 */
	public static String[] getDTMOSCodes() {
		String primaryOSCode = getDTMOSCode();
		// The legacy alias is added whenever the result equals OS_CODE_OSX, including when that
		// value comes from the system property override.
		if( primaryOSCode.equals( OS_CODE_OSX ) ) {
			return new String[] { primaryOSCode, LEGACY_OS_CODE_OSX };
		}
		return new String[] { primaryOSCode };
	}
	
    /**
     * Get os code for the Weaver DTM build, on the machine running the JVM.
     * 
     * Checks for system property {@value #SYS_PROP_OS_CODE} as an override; if present, 
     * returns that.
     * 
     * Returns {@link #OS_CODE_WINDOWS} if running on Windows x86_64,
     * {@link #OS_CODE_LINUX} if running on Linux x86_64,
     * {@link #OS_CODE_LINUX_AARCH64} if running on Linux aarch64,
     * {@link #OS_CODE_OSX} if running on Mac OS X,
     * {@link #OS_CODE_DEFAULT} otherwise.</li>
     * 
     * @return os code for Weaver DTM build
     */
    public static String getDTMOSCode()
    {
    	String sysPropOSCode = System.getProperty( SYS_PROP_OS_CODE );
    	if( sysPropOSCode != null ) {
    		return sysPropOSCode;
    	}
        // Windows and Linux accept both "amd64" and "x86_64" for os.arch. Mac OS X matches only
        // "x86_64", so any other Mac architecture falls through to OS_CODE_DEFAULT.
        String javaOSName = System.getProperty( "os.name" );
        String javaOSArch = System.getProperty( "os.arch" );
        // contains() is used because os.name carries a version, for example "Windows 10".
        if( javaOSName.contains( "Windows" ) && 
        	(javaOSArch.equals( "x86_64" ) || javaOSArch.equals( "amd64" )) )
        {
        	return OS_CODE_WINDOWS;
        }
        if( javaOSName.contains( "Mac OS X" ) && javaOSArch.equals( "x86_64" ) ) {
            return OS_CODE_OSX; // x86_64 version of Mac OS X.
        }
        if( javaOSName.contains( "Linux" ) && (javaOSArch.equals( "x86_64" ) || javaOSArch.equals( "amd64" )) ) {
            return OS_CODE_LINUX;
        }
        if( javaOSName.contains( "Linux" ) && javaOSArch.equals( "aarch64" ) ) {
            return OS_CODE_LINUX_AARCH64;
        }
        return OS_CODE_DEFAULT;
    }
	
    /**
     * Get a set of built-in properties
     * 
     * @param nodeName String name of node
     * @return Properties instance
     */
    public static Properties getDefaultProperties( String nodeName ) {
    	Properties properties = new Properties();
    	// Properties is a Hashtable, so a null nodeName throws NullPointerException here.
    	properties.setProperty( BUILTIN_NODE_NAME, nodeName );
        return properties;
    }
    
}
