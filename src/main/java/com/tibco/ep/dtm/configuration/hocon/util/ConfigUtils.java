package com.tibco.ep.dtm.configuration.hocon.util;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigIncludeContext;
import com.typesafe.config.ConfigIncluder;
import com.typesafe.config.ConfigIncluderClasspath;
import com.typesafe.config.ConfigIncluderFile;
import com.typesafe.config.ConfigIncluderURL;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigOriginFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigResolveOptions;
import com.typesafe.config.ConfigSyntax;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.io.File;
import java.io.FilterReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;

/**
 * Configuration utilities for the hocon package
 * <p>
 * This class provides a number of static utility methods for 
 * working with Config and related classes as a convenience.
 * 
 * <p>
 * This is a thread-safe class, however any callbacks supplied to
 * configuration (ex. a ConfigIncluder) should be thread safe to
 * satisfy the requirements of the resulting configuration class.
 * 
 * @see Config
 * @see ConfigFactory
 * 
 */
public class ConfigUtils
{
    /**
     * Utility method to get the String value at a specific path from a Config
     * 
     * This method will return null if the requested path is not present.
     *
     * @param config Config instance to get value from
     * @param path Validly formatted Config path string
     * @return String at path, or null if not present
     * 
     * @see Config#getString
     */
    public static String getString( Config config, String path ) {
        BasicUtils.assertNotNull( "config", config );
        BasicUtils.assertNotNull( "path", path );
        // The library's hasPath is false for a path explicitly set to null, so such a key also
        // yields null. A present value of the wrong type still throws ConfigException.
        if( config.hasPath( path ) ) {
            return config.getString( path );
        }
        else {
            return null;
        }
    }
    
    /**
     * Utility method to get the boolean value at a specific path from a Config
     * 
     * This method will return the default value if the requested path is not present.
     *
     * @param config Config instance to get value from
     * @param path Validly formatted Config path string
     * @param defaultValue default value if path not present
     * @return boolean at path, or defaultValue if not present
     * 
     * @see Config#getBoolean
     */
    public static boolean getBoolean( Config config, String path, boolean defaultValue ) {
        BasicUtils.assertNotNull( "config", config );
        BasicUtils.assertNotNull( "path", path );
        if( config.hasPath( path ) ) {
            // Here the default applies only when the path is absent or null; a present value that
            // cannot be read as a boolean still throws.
            return config.getBoolean( path );
        }
        else {
            return defaultValue;
        }
    }
    
    /**
     * Utility method to get the int value at a specific path from a Config
     * 
     * This method will return the default value if the requested path is not present.
     *
     * @param config Config instance to get value from
     * @param path Validly formatted Config path string
     * @param defaultValue default value if path not present
     * @return int at path, or defaultValue if not present
     * 
     * @see Config#getInt
     */
    public static int getInt( Config config, String path, int defaultValue ) {
        BasicUtils.assertNotNull( "config", config );
        BasicUtils.assertNotNull( "path", path );
        if( config.hasPath( path ) ) {
            // A present value that is not a number, or that does not fit in an int, throws
            // ConfigException rather than returning the default.
            return config.getInt( path );
        }
        else {
            return defaultValue;
        }
    }
    
    /**
     * Utility method to get the Config value at a specific path from a Config.
     * 
     * This method will return null if the requested path is not present.
     *
     * @param config Config instance to get value from
     * @param path Validly formatted Config path string
     * @return Config at path, or null if not present
     * @throws ConfigException if a value exists at that path but it is not an object
     * 
     * @see Config#getConfig
     */
    public static Config getConfig( Config config, String path )
    {
        BasicUtils.assertNotNull( "config", config );
        BasicUtils.assertNotNull( "path", path );
        if( config.hasPath( path ) ) {
            return config.getConfig( path );
        }
        else {
            return null;
        }
    }
    
    /**
     * Utility method to get the ConfigValue at a specific path from a Config.
     * 
     * This method will return null if the requested path is not present.
     *
     * @param config Config instance to get value from
     * @param path   Validly formatted Config path string
     * @return ConfigValue at path, or null if not present
     * 
     * @see Config#getValue
     */
    public static ConfigValue getConfigValue( Config config, String path )
    {
        BasicUtils.assertNotNull( "config", config );
        BasicUtils.assertNotNull( "path", path );
        if( config.hasPath( path ) ) {
            return config.getValue( path );
        }
        else {
            return null;
        }
    }
    
    /**
     * Utility method to get the List of String values at a specific path from a Config
     * 
     * This method will return null if the requested path is not present.
     *
     * @param config Config instance to get value from
     * @param path Validly formatted Config path string
     * @return List of String at path, or null if not present
     * 
     * @see Config#getStringList
     */
    public static List<String> getStringList( Config config, String path ) {
        BasicUtils.assertNotNull( "config", config );
        BasicUtils.assertNotNull( "path", path );
        if( config.hasPath( path ) ) {
            return config.getStringList( path );
        }
        else {
            return null;
        }
    }
    
    /**
     * Utility method to get the List of Config values at a specific path from a Config.
     * 
     * This method will return null if the requested path is not present.
     *
     * @param config Config instance to get value from
     * @param path Validly formatted Config path string
     * @return List of Config at path, or null if not present
     * 
     * @see Config#getConfigList
     */
    public static List<? extends Config> getConfigList( Config config, String path )
    {
        BasicUtils.assertNotNull( "config", config );
        BasicUtils.assertNotNull( "path", path );
        if( config.hasPath( path ) ) {
            return config.getConfigList( path );
        }
        else {
            return null;
        }
    }
    
    /**
     * Utility method to parse a Config from a Reader.
     * <p>
     * Parsing configuration will be of HOCON (.conf) syntax, via 
     * the default ConfigParseOptions.
     *
     * @param reader Reader instance to parse
     * @return parsed Config
     * @throws ConfigException if something is wrong
     * 
     * @see ConfigFactory#parseReader(Reader,ConfigParseOptions)
     * @see ConfigParseOptions#defaults()
     */
    public static Config parseReader( Reader reader )
        throws ConfigException
    {
        BasicUtils.assertNotNull( "reader", reader );
        // Default parse options leave includes enabled, unlike the three-argument overload.
        return parseReader( reader, ConfigParseOptions.defaults() );
    }
    
    /**
     * Utility method to parse a Config from a Reader.
     * <p>
     * Parsing configuration will be of HOCON (.conf) syntax, with all includes disabled.
     *
     * @param reader Reader instance to parse
     * @param resourceType description of the type of resource being parsed
     * @param resourceDesc description of the resource being parsed
     * @return parsed Config
     * @throws ConfigException if something is wrong
     * 
     * @see ConfigFactory#parseReader(Reader,ConfigParseOptions)
     * @see #defaultConfigParseOptions(ConfigSyntax, ConfigIncluder, String)
     */
    public static Config parseReader( Reader reader, String resourceType, String resourceDesc )
        throws ConfigException
    {
        BasicUtils.assertNotNull( "reader", reader );
        BasicUtils.assertNotNull( "resourceType", resourceType );
        BasicUtils.assertNotNull( "resourceDesc", resourceDesc );
        // resourceDesc serves both as the origin description and as the includer's origin, so
        // errors from any rejected include name the resource being parsed.
        ConfigParseOptions cpo = defaultConfigParseOptions( ConfigSyntax.CONF,
                                                            new DisabledIncluder( resourceDesc, resourceType ),
                                                            resourceDesc );
        return parseReader( reader, cpo );
    }
    
    /**
     * Utility method to parse a Config from a Reader.
     * <p>
     * On a parse error, the text of the offending line is appended to the error message.
     *
     * @param reader Reader instance to parse
     * @param cpo ConfigParseOptions to apply
     * @return parsed Config
     * @throws ConfigException if something is wrong.
     * 
     * @see ConfigFactory#parseReader(Reader,ConfigParseOptions)
     */
    public static Config parseReader( Reader reader, ConfigParseOptions cpo )
        throws ConfigException
    {
        BasicUtils.assertNotNull( "reader", reader );
        BasicUtils.assertNotNull( "cpo", cpo );
        
        // Reads go through this wrapper so that, on failure, the text of the offending line can be
        // recovered. All text read is held in memory.
        StringAccumulatingReader sr = new StringAccumulatingReader( reader );
        try {
            return ConfigFactory.parseReader( sr, cpo );
        }
        catch( ConfigException e ) {
            // The origin may be missing, and its line number may be zero or negative when unknown.
            // getTextAtLine returns null in both cases, so no context is added.
            String lineText = (e.origin() == null) ? null : sr.getTextAtLine( e.origin().lineNumber() );
            // This only clears the accumulated buffer; the caller's reader stays open and remains
            // the caller's to close.
            sr.close(); // just in case
            if( (lineText != null) && (lineText.length() > 0) ) {
                String msg = "";
                // The library prefixes exception messages with "origin description: ". The prefix
                // is stripped here because the new Parse exception, built with the same origin,
                // adds it again. For example, "f.conf: 3: msg" becomes "msg" and comes back out as
                // "f.conf: 3: msg" plus the line text.
                if( (e.origin() == null) || (e.origin().description() == null) || 
                    !e.getMessage().startsWith( e.origin().description() + ": " ) )
                {
                    msg = e.getMessage();
                }
                else {
                    msg = e.getMessage().substring( e.origin().description().length() + 2 );
                }
                // The original exception is kept as the cause. The thrown type is always
                // ConfigException.Parse, whatever subtype was caught.
                throw new ConfigException.Parse( e.origin(), 
                                                 msg + MessageFormat.format( UtilMessageBundle.CONFIG_UTILS_CONTEXT_TEXT, lineText ),
                                                 e );
            }
            else {
                // With no usable line text, the original exception propagates unchanged.
                throw e;
            }
        }
    }
    
    /**
     * Append keys to a valid HOCON path, returning an extended path.
     * <p>
     * A common pattern is to split a HOCON path and navigate step-by-step through it, identifying 
     * a current element as you progress. This is useful for navigation using the  
     * {@link com.typesafe.config.Config#getConfig(String)} 
     * and {@link com.typesafe.config.Config#withOnlyPath(String)}
     * methods, which take paths whereas {@link com.typesafe.config.Config#root()} 
     * and {@link com.typesafe.config.Config#toObject()} return objects.
     * <p>
     * For example, this method makes the following transformations:
     * <ul>
     * <li>"a.b.c" + "k" &rarr; "a.b.c.k"
     * <li>"a.b.c" + "k","l" &rarr; "a.b.c.k.l"
     * </ul>
     * <p>
     * This method assumes that any provided keys are valid keys (atoms or opaque string)
     * for HOCON, and may be unquoted. If any key contains a '.' character, consider
     * instead using {@link com.typesafe.config.ConfigUtil#joinPath(List)}, which will
     * properly quote those keys.
     * 
     * 
     * @param path Validly formatted HOCON path string (ex. "a.b.c")
     * @param keys String keys to append to path
     * @return Path with keys appended
     * @throws IllegalArgumentException if no keys provided, or if any key is empty
     * 
     * @see com.typesafe.config.ConfigUtil#joinPath(List)
     */
    public static String appendToPathWithoutQuoting( String path, String... keys ) {
        // A null keys array throws NullPointerException here, and so does a null key in the loop.
        // A null or empty path means the result starts at the first key, for example "" + "k", "l"
        // gives "k.l".
        if( keys.length == 0 ) {
            throw new IllegalArgumentException( UtilMessageBundle.CONFIG_UTILS_NO_KEYS );
        }
        StringBuilder sb = new StringBuilder();
        if( !BasicUtils.isEmpty( path ) ) {
            sb.append( path );
            sb.append( '.' );
        }
        for( String key : keys ) {
            if( key.length() == 0 ) {
                throw new IllegalArgumentException( UtilMessageBundle.CONFIG_UTILS_EMPTY_KEY );
            }
            sb.append( key );
            sb.append( '.' );
        }
        // Drops the trailing '.'. Because at least one key was appended, there is always one to
        // remove.
        sb.setLength( sb.length() - 1 );
        return sb.toString();
    }

    /**
     * Append keys to a valid HOCON path, returning an extended path.
     * <p>
     * A common pattern is to split a HOCON path and navigate step-by-step through it, identifying 
     * a current element as you progress. This is useful for navigation using the  
     * {@link com.typesafe.config.Config#getConfig(String)} 
     * and {@link com.typesafe.config.Config#withOnlyPath(String)}
     * methods, which take paths whereas {@link com.typesafe.config.Config#root()} 
     * and {@link com.typesafe.config.Config#toObject()} return objects.
     * <p>
     * For example, this method makes the following transformations:
     * <ul>
     * <li>"a.b.c" + "k" &rarr; "a.b.c.k"
     * <li>"a.b.c" + "k","l" &rarr; "a.b.c.k.l"
     * </ul>
     * <p>
     * The keys provided may contain special characters (ex. '.') but may not be quoted. This
     * method will quote keys that contain a '.' character.
     * 
     * @param path Valid HOCON path string
     * @param keys String keys to append to path
     * @return Path with keys appended
     * @throws IllegalArgumentException if no keys provided, or if any key is empty
     * 
     * @see #appendToPathWithoutQuoting(String, String...)
     */
    public static String appendToPath( String path, String... keys ) {
        if( keys.length == 0 ) {
            throw new IllegalArgumentException( UtilMessageBundle.CONFIG_UTILS_NO_KEYS );
        }
        StringBuilder sb = new StringBuilder();
        if( !BasicUtils.isEmpty( path ) ) {
            sb.append( path );
            sb.append( '.' );
        }
        for( String key : keys ) {
            if( key.isEmpty() ) {
                throw new IllegalArgumentException( UtilMessageBundle.CONFIG_UTILS_EMPTY_KEY );
            }
            // Only '.' triggers quoting; keys with other special characters are appended as given.
            // For example, "a" + "x.y" gives a."x.y".
            if( key.indexOf( '.' ) != -1 ) {
                // quote keys containing '.'
                sb.append( BasicUtils.quoteKey( key ) );
            }
            else {
                sb.append( key );
            }
            sb.append( '.' );
        }
        sb.setLength( sb.length() - 1 );
        return sb.toString();
    }
    
    /**
     * Render a configuration to a stream.
     * 
     * Renders formatted HOCON without comments.
     * 
     * @param config Config to render
     * @param ps Target print stream
     */
    public static void renderConfig( Config config, PrintStream ps ) {
        BasicUtils.assertNotNull( "config", config );
        BasicUtils.assertNotNull( "ps", ps );
        // Same options as the Writer overload: formatted HOCON with no comments. The stream is
        // neither flushed nor closed.
        ConfigRenderOptions cro = ConfigRenderOptions.defaults()
                                      .setComments( false )
                                      .setFormatted( true )
                                      .setOriginComments( false )
                                      .setJson( false );
        ps.print( config.root().render( cro ) );
    }

    /**
     * Render a configuration to a stream.
     * 
     * Renders formatted HOCON without comments.
     * 
     * @param config Config to render
     * @param writer Target Writer
     * @throws IOException if an IO error occurs when writing
     */
    public static void renderConfig( Config config, Writer writer )
        throws IOException
    {
        BasicUtils.assertNotNull( "config", config );
        BasicUtils.assertNotNull( "writer", writer );
        ConfigRenderOptions cro = ConfigRenderOptions.defaults()
                                      .setComments( false )
                                      .setFormatted( true )
                                      .setOriginComments( false )
                                      .setJson( false );
        // The writer is not flushed or closed; the caller owns it.
        writer.write( config.root().render( cro ) );
    }
    
    /**
     * Perform a deep equality comparison of two ConfigObject instances,
     * without regard to comments and treating values that are
     * present in paths of one instance but not the other as being 
     * NULL-type values.
     * 
     * @param a ConfigObject to compare
     * @param b ConfigObject to compare
     * @return boolean true if equal, false otherwise
     * @throws NullPointerException if a or b is null
     */
    public static boolean equalsMissingIsNull( ConfigObject a, ConfigObject b ) {
        BasicUtils.assertNotNull( "a", a );
        BasicUtils.assertNotNull( "b", b );
        
        // Identity shortcut; it also covers comparing an object with itself.
        if( a == b ) {
            return true;
        }
        
        // check paths in a
        for( String aKey : a.keySet() ) {
            ConfigValue aValue = a.get( aKey );
            ConfigValue bValue = b.get( aKey );
            // A key matches if a holds an explicit null and b lacks the key, or if both hold
            // objects or both hold lists that match recursively under the same rule, or if the
            // values are equal. ConfigValue equality ignores origins and comments.
            if( (aValue.valueType().equals( ConfigValueType.NULL ) && (bValue == null)) ||
                (aValue.valueType().equals( ConfigValueType.OBJECT ) && (bValue != null) &&
                 bValue.valueType().equals( ConfigValueType.OBJECT ) &&
                 equalsMissingIsNull( (ConfigObject) aValue, (ConfigObject) bValue )) ||
                (aValue.valueType().equals( ConfigValueType.LIST ) && (bValue != null) &&
                 bValue.valueType().equals( ConfigValueType.LIST ) &&
                 equalsMissingIsNull( (ConfigList) aValue, (ConfigList) bValue )) ||
                (aValue.equals( bValue )) )
            {
                continue;
            }
            else {
                return false;
            }
        }
        // check paths in b which are not in a
        for( String bKey : b.keySet() ) {
            ConfigValue bValue = b.get( bKey );
            ConfigValue aValue = a.get( bKey );
            if( (aValue == null) && !bValue.valueType().equals( ConfigValueType.NULL ) ) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Perform a deep equality comparison of two ConfigList instances,
     * without regard to comments. Lists must have the same size; nested
     * objects are compared treating values that are present in paths of
     * one instance but not the other as being NULL-type values.
     * 
     * @param a ConfigList to compare
     * @param b ConfigList to compare
     * @return boolean true if equal, false otherwise
     * @throws NullPointerException if a or b is null
     */
    public static boolean equalsMissingIsNull( ConfigList a, ConfigList b ) {
        BasicUtils.assertNotNull( "a", a );
        BasicUtils.assertNotNull( "b", b );
        
        if( a == b ) {
            return true;
        }
        
        // Lists are compared by position. Missing-is-null applies only inside nested objects, so
        // lists of different lengths never match.
        if( a.size() != b.size() ) {
            return false;
        }
        
        for( int i = 0; i < a.size(); i++ ) {
            ConfigValue aValue = a.get( i );
            ConfigValue bValue = b.get( i );
            if( (aValue.valueType().equals( ConfigValueType.OBJECT ) && 
                 bValue.valueType().equals( ConfigValueType.OBJECT ) &&
                 equalsMissingIsNull( (ConfigObject) aValue, (ConfigObject) bValue)) ||
                (aValue.valueType().equals( ConfigValueType.LIST ) && 
                 bValue.valueType().equals( ConfigValueType.LIST ) &&
                 equalsMissingIsNull( (ConfigList) aValue, (ConfigList) bValue)) ||
                (aValue.equals( bValue )) )
            {
                continue;
            }
            else {
                return false;
            }
        }

        return true;
    }
    
    /**
     * Construct default configuration resolve options for Weaver DTM 
     * 
     * These do <b>not</b> allow unresolved paths, and do <b>not</b> allow use of the system environment 
     * as a fall-back.
     * 
     * @return ConfigResolveOptions
     * 
     * @see ConfigResolveOptions
     */
    public static ConfigResolveOptions defaultConfigResolveOptions() {
        // Substitutions are not looked up in environment variables, and resolving a config with
        // any unresolved substitution throws.
        return ConfigResolveOptions.defaults()
            .setAllowUnresolved( false )
            .setUseSystemEnvironment( false );
    }
    
    /**
     * Construct basic ConfigParseOptions for Weaver DTM parsing.
     * <p>
     * This method constructs a ConfigParseOptions instance, with allowMissing set to false,
     * to be customized further as needed.
     * 
     * @param wantSyntax Syntax of data to be parsed. Must not be null.
     * @param includer A ConfigIncluder to set
     * @param originDesc Description of the source of parsed items (used when reporting any issues resulting from data parsing). Must not be null.
     * @return ConfigParseOptions following Weaver DTM standards
     */
    public static ConfigParseOptions defaultConfigParseOptions( ConfigSyntax wantSyntax, ConfigIncluder includer,
                                                                String originDesc )
    {
        // With allowMissing false, a missing source raises an error instead of yielding an empty
        // config.
        return ConfigParseOptions.defaults()
                   .setAllowMissing( false )
                   .setSyntax( wantSyntax )
                   .setIncluder( includer )
                   .setOriginDescription( originDesc );
    }
    
    /**
     * Custom ConfigIncluder that rejects every include with a ConfigException.
     * 
     * @see ConfigIncluder
     */
    public static class DisabledIncluder
        implements ConfigIncluder, ConfigIncluderFile, ConfigIncluderClasspath, ConfigIncluderURL
    {
        /**
         * Set at most once; a later withFallback call does not replace it.
         */
        private ConfigIncluder fallback;
        
        private final String includingOriginDesc;
        private final String includingResourceDesc;
        
        /**
         * Create a new instance
         * 
         * @param includingOriginDesc A description of the resource currently being parsed, as provided to ConfigParseOptions
         * @param includingResourceDesc A description of the type of resource currently being parsed
         */
        public DisabledIncluder( String includingOriginDesc, String includingResourceDesc ) {
            this.includingOriginDesc = includingOriginDesc;
            this.includingResourceDesc = includingResourceDesc;
        }
        
        /**
         * @see com.typesafe.config.ConfigIncluder#withFallback(ConfigIncluder)
         */
        @Override
        public ConfigIncluder withFallback( ConfigIncluder fallback ) {
            // The first call records the fallback on this instance and returns a new instance
            // sharing it. Any later call returns this instance and ignores the new argument.
            if( this.fallback == null ) {
                this.fallback = fallback;
                DisabledIncluder returnedValue = new DisabledIncluder( 
                                                                       includingOriginDesc,
                                                                       includingResourceDesc );
                returnedValue.fallback = this.fallback; // same fallback
                return returnedValue;
            }
            else {
                return this;
            }
        }
        
        /**
         * Throws an exception if used, including this descriptor of the resource being included as
         * the resource identifier, and including a resourceType string indicating the type of included 
         * resource.
         * 
         * @see com.typesafe.config.ConfigIncluderClasspath#includeResources(ConfigIncludeContext,String)
         */
        @Override
        public ConfigObject includeResources( ConfigIncludeContext ctx, String what )
            throws ConfigException
        {
            // All four include methods throw in the same way, using the including resource's
            // description as the origin and the include target in the message, so every kind of
            // include fails parsing.
            throw new ConfigException.BadValue( 
                ConfigOriginFactory.newSimple( includingOriginDesc ),
                MessageFormat.format( UtilMessageBundle.CONFIG_UTILS_INCLUDE_DESC, what ),
                MessageFormat.format( UtilMessageBundle.CONFIG_UTILS_RESOURCE_INCLUDE_NOT_SUPPORTED,
                                      includingResourceDesc ) );
        }
        
        /**
         * Throws an exception if used, including this descriptor of the resource being included as
         * the resource identifier, and including a resourceType string indicating the type of included
         * resource.
         * 
         * @see com.typesafe.config.ConfigIncluderFile#includeFile(com.typesafe.config.ConfigIncludeContext,java.io.File)
         */
        @Override
        public ConfigObject includeFile( ConfigIncludeContext ctx, File what )
            throws ConfigException
        {
            throw new ConfigException.BadValue( 
                ConfigOriginFactory.newSimple( includingOriginDesc ),
                MessageFormat.format( UtilMessageBundle.CONFIG_UTILS_INCLUDE_DESC, what ),
                MessageFormat.format( UtilMessageBundle.CONFIG_UTILS_FILE_INCLUDE_NOT_SUPPORTED,
                                      includingResourceDesc ) );
        }
        
        /**
         * Throws an exception if used, including this descriptor of the resource being included as
         * the resource identifier, and including a resourceType string indicating the type of included
         * resource.
         * 
         * @see com.typesafe.config.ConfigIncluderURL#includeURL(com.typesafe.config.ConfigIncludeContext,java.net.URL)
         */
        @Override
        public ConfigObject includeURL( ConfigIncludeContext ctx, URL what )
            throws ConfigException
        {
            throw new ConfigException.BadValue( 
                ConfigOriginFactory.newSimple( includingOriginDesc ),
                MessageFormat.format( UtilMessageBundle.CONFIG_UTILS_INCLUDE_DESC, what ),
                MessageFormat.format( UtilMessageBundle.CONFIG_UTILS_URL_INCLUDE_NOT_SUPPORTED,
                                      includingResourceDesc ) );
        }
        
        /**
         * Throws an exception if used, including this descriptor of the resource being included as
         * the resource identifier, and including a resourceType string indicating the type of included
         * resource.
         * 
         * @see com.typesafe.config.ConfigIncluder#include(ConfigIncludeContext,String)
         */
        @Override
        public ConfigObject include( ConfigIncludeContext ctx, String what )
            throws ConfigException
        {
            throw new ConfigException.BadValue( 
                ConfigOriginFactory.newSimple( includingOriginDesc ),
                MessageFormat.format( UtilMessageBundle.CONFIG_UTILS_INCLUDE_DESC, what ),
                MessageFormat.format( UtilMessageBundle.CONFIG_UTILS_INCLUDE_NOT_SUPPORTED,
                                      includingResourceDesc ) );
        }
        
    }
    
    /**
     * Decorator for Reader that accumulates the characters read from the wrapped reader into a
     * String buffer. Accepts the standard char[] and mark/reset features, and allows retrieval of
     * a particular line from the accumulated string.
     * <p>
     * This enables the text of the line where a parse error occurred to be added to error messages.
     * 
     */
    static final class StringAccumulatingReader extends FilterReader {

        /**
         * Holds every character read so far until close() or reset() trims it.
         */
        private final StringBuilder accumulated = new StringBuilder();
        private int mark = 0;

        /**
         * Create a new accumulating reader wrapping the supplied reader.
         * 
         * @param reader Reader on which to base this one
         */
        StringAccumulatingReader( Reader reader ) {
            super( reader );
        }

        /**
         * @see java.io.Reader#read()
         */
        @Override
        public int read() throws IOException {
            int c = super.read();
            // -1 marks end of input and is not a character, so it is not recorded.
            if( c != -1 ) {
                accumulated.append( (char) c );
            }
            return c;
        }

        /**
         * @see java.io.Reader#read(char[], int, int)
         */
        @Override
        public int read( char[] cbuf, int off, int len )
            throws IOException
        {
            int n = super.read( cbuf, off, len );
            // Only the n characters actually read are appended, from offset off onward.
            if( n != -1 ) {
                accumulated.append( cbuf, off, n );
            }
            return n;
        }

        /**
         * @see java.io.Reader#mark(int)
         */
        @Override
        public void mark( final int readAheadLimit )
            throws IOException
        {
            super.in.mark( readAheadLimit );
            // Records the buffer length so that reset() can drop text that will be read again.
            // Without this, re-read text would be duplicated and line numbers would shift.
            mark = accumulated.length();
        }

        /**
         * @see java.io.Reader#reset()
         */
        @Override
        public void reset() throws IOException {
            // The wrapped reader is reset first, so if that throws, the buffer is left untouched.
            super.in.reset();
            accumulated.setLength( mark );
            // Only one mark is kept. A second reset without a new mark truncates the buffer to
            // empty.
            mark = 0;
        }

        /**
         * Clears the accumulated text; the wrapped reader is left open.
         *
         * @see java.io.Reader#close()
         */
        @Override
        public void close() {
            // Unlike FilterReader.close(), this does not close the wrapped reader.
            accumulated.setLength( 0 );
            mark = 0;
        }

        /**
         * Returns the text (if any) read from this reader at the specified 1-based line.
         * <p>
         * If the line number is not positive or is out of the range of the existing input text
         * this returns null. Each line in the text is terminated by a '\n'; the text after the
         * last '\n' is the final line.
         *  
         * @param lineNumber int 1-based line number
         * @return String of text seen at that line, or null if there is no such line
         */
        String getTextAtLine( int lineNumber ) {
            if( lineNumber <= 0 ) {
                return null;
            }
            int lineCount = 1, lineStartIdx = 0;
            for( int i = 0; i < accumulated.length(); i++ ) {
                char c = accumulated.charAt( i );
                if( c == '\n' ) {
                    if( lineCount == lineNumber ) {
                        return accumulated.substring( lineStartIdx, i );
                    }
                    else {
                        lineStartIdx = i + 1;
                        lineCount += 1;
                    }
                }
            }
            // trailing line - return it if that's the one
            if( lineCount == lineNumber ) {
                return accumulated.substring( lineStartIdx );
            }
            // didn't find it
            return null;
        }
        
    }

}
