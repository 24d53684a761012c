package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.configuration.hocon.util.InternalErrorException;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The base class for an reference to a schema element.
 * <p>
 * A schema reference has the URL fragment style of a URI following a '#'
 * character as the absolute URI to the schema file.
 * <p>
 * The part after the '#' is the JSON Pointer absolute or relative to the root of
 * the schema file that is referenced by the URI before the '#'.
 * <p>
 * The structure is:
 * 
 * <pre>
 * [&lt;URI&gt;]#[&lt;JSON Pointer&gt;]
 * </pre>
 * 
 * A URI can be one of an http://, a https://, file:// or a vfs:/// absolute URI
 * reference as well as relative to the root of the application's resources. The
 * following are examples:
 * 
 * <pre>
 * http://localhost:8000/schema/foo.schemas
 * https://localhost:8443/schema/foo.schemas
 * file:///schema/foo.schemas
 * vfs:/schema/foo.schemas
 * /schema/foo.schemas
 * URI file:/schema/foo.schemas
 * </pre>
 * 
 * <p>
 * A JSON Pointer is a list of schema object names prepended with a forward slash ('/')
 * forming an absolute path to the schema object of expected type that it referenced.
 * <p>
 * Forward slashes (e.g. '{@code /}') with in the schema object names must be escaped
 * with a tilde and a one ({@code ~1}) and tilde ({@code ~}) must be escaped with a
 * tilde and a zero {@code (~0)}.
 * <p>
 * Any character that is not specifically allowed may be percent encoded by
 * representing the character as an 8-bit value followed by each 4 bits of
 * the value in upper case hexadecimal (e.g. the forward slash will be escaped
 * to '%2F', the space character would be escaped to '%20', the ':' character
 * would be escaped to '%3A')
 */
public class SchemaReference {

    /**
     * The qualified name of the resource containing the envelope schema.
     */
    static private final String  ENVELOPE_SCHEMA_RESOURCE_NAME =
        "/com/tibco/ep/dtm/configuration/hocon/schema/ConfigurationServiceEnvelope.schema";

    /**
     * The empty, unresolved schema reference for use as a resolution base.
     */
    static public final SchemaReference EMPTY_SCHEMA_REFERENCE;
    static {
        try {
            // An empty string parses to an empty URI with no pointer. A failure here is treated as
            // an internal error, not a validation error.
            EMPTY_SCHEMA_REFERENCE = new SchemaReference( "" );
        }
        catch (ValidationException internalError) {
            throw new InternalErrorException( 
                SchemaMessageBundle.SCHEMA_REFERENCE_INTERNAL_INIT_ERROR, internalError);
        }
    }

    /**
     * The schema reference to the internal Envelope.
     */
    static public final SchemaReference ENVELOPE_SCHEMA_REFERENCE;
    static {
        try {
            ENVELOPE_SCHEMA_REFERENCE = new SchemaReference( ENVELOPE_SCHEMA_RESOURCE_NAME );
        }
        catch (ValidationException internalError) {
            throw new InternalErrorException( 
                SchemaMessageBundle.SCHEMA_REFERENCE_INTERNAL_INIT_ERROR, internalError);
        }
    }

    /**
     * The base URI of the schema resource.
     */
    private final URI         baseURI;
    
    /**
     * The list of elements in the JSON Pointer to an object within the schema resource.
     */
    private final List<String> jsonPointer;
    
    /**
     * Create a schema reference from a string representation to a schema element.
     * 
     * @param refStr The string reference.
     */
    public SchemaReference(String refStr) throws ValidationException {
        BasicUtils.assertNotNull( "refStr", refStr );
        try {
            int idx = refStr.indexOf( '#' );
            if (idx != -1) {
                // Split at the fragment
                this.baseURI = (new URI( refStr.substring( 0, idx ) )).normalize();
                this.jsonPointer = toJSONPointerElementList( refStr.substring( idx + 1 ) );
            }
            else {
                // Straight URI
                this.baseURI = (new URI( refStr )).normalize();
                this.jsonPointer = Collections.<String>emptyList();
            }
        }
        catch (URISyntaxException|IllegalArgumentException badSyntax) {
            // This catches a URI syntax error and a bad percent sequence from the pointer parser,
            // and reports both as the same ValidationException on the whole input string.
            throw new ValidationException( MessageFormat.format(
                SchemaMessageBundle.SCHEMA_REFERENCE_INVALID, refStr ) );
        }
    }

    
    /**
     * Create a schema reference with an already assembled URI and JSON Pointer
     * 
     * @param baseURI     The URI without a fragment.
     * @param jsonPointer The list of strings forming the JSON Pointer.
     */
    private SchemaReference(URI baseURI, List<String> jsonPointer) {
        this.baseURI     = baseURI;
        this.jsonPointer = jsonPointer;
    }
    
    /**
     * Parse a JSON Pointer string into the list of elements in the path.
     * @param pointerStr  The string to parse.
     * @return A possibly empty list but never {@code null}.
     */
    static private List<String> toJSONPointerElementList(String pointerStr) throws IllegalArgumentException {
        List<String> pointerList = new ArrayList<String>();
        if (pointerStr != null && !pointerStr.isEmpty()) {
            int          len = pointerStr.length();
            boolean  inElement = false;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < len; i++) {
                char c = pointerStr.charAt( i );
                if (c == '/') {
                    // A slash at the very first or very last position is dropped, so "/a/b/" gives
                    // [a, b]. Any other slash closes the current element even when it is empty, so
                    // "/a//b" gives [a, "", b].
                    if (i > 0 && i < (len - 1)) {
                        // "~1" must be replaced before "~0", so "~01" becomes "~1" and not "/".
                        pointerList.add( sb.toString().replace( "~1", "/" ).replace( "~0", "~" ) );
                        sb.setLength( 0 );
                    }
                    // Otherwise, this is the initial or final slash and we ignore it
                }
                else if (c == '%') {
                    // Percent encoded value
                    if (i < (len - 2)) {
                        int high;
                        int low;
                        
                        char d1 = pointerStr.charAt( i + 1 );
                        char d2 = pointerStr.charAt( i + 2 );
                        if (d1 >= '0' && d1 <= '9') {
                            high = d1 - '0';
                        }
                        else if (d1 >= 'a' && d1 <= 'f') {
                            high = 10 + (d1 - 'a');
                        }
                        else if (d1 >= 'A' && d1 <= 'F') {
                            high = 10 + (d1 - 'A');
                        }
                        else {
                            throw new IllegalArgumentException();
                        }
                        if (d2 >= '0' && d2 <= '9') {
                            low = d2 - '0';
                        }
                        else if (d2 >= 'a' && d2 <= 'f') {
                            low = 10 + (d2 - 'a');
                        }
                        else if (d2 >= 'A' && d2 <= 'F') {
                            low = 10 + (d2 - 'A');
                        }
                        else {
                            throw new IllegalArgumentException();
                        }
                        // Two hex digits give one char from 0x00 to 0xFF; for example "%2F" gives
                        // 2*16+15 = 0x2F, a slash. A decoded slash never splits an element,
                        // because only a literal '/' does. The tilde unescaping runs later, so a
                        // decoded '~' still takes part in it.
                        sb.append( Character.toChars( (high & 0x0F) << 4 | (low & 0x0F) ) );
                        inElement = true;
                        // Skip the two hex digits here; the loop's own increment steps past the
                        // last one.
                        i += 2;
                    }
                    else {
                        throw new IllegalArgumentException();
                    }
                }
                else {
                    sb.append(  c );
                    inElement = true;
                }
            }
            
            // inElement is set by any non-slash char and never cleared, so a pointer made only of
            // slashes, such as "/", yields an empty list.
            if (inElement) {
                pointerList.add( sb.toString().replace( "~1", "/" ).replace( "~0", "~" ) );
            }
        }
        return( pointerList );
    }
    
    
    /**
     * Resolve the given reference relative to this reference.
     * 
     * @param ref The reference to resolve.
     * @return A new reference. The base URI is the given reference's URI resolved against
     *         this one's (or this one's if the given path is empty) and the JSON Pointer
     *         comes from the given reference.
     */
    SchemaReference resolve(SchemaReference ref) {
        BasicUtils.assertNotNull( "ref", ref );
        // A reference with an empty path, such as "#/a", keeps this base URI and takes only its
        // pointer.
        if (ref.baseURI.getPath() == null || ref.baseURI.getPath().isEmpty()) {
            return new SchemaReference( this.baseURI, ref.jsonPointer );
        }
        else {
            try {
                // A non-empty path is resolved against this base, so a relative path is taken from
                // this reference's location.
                return new SchemaReference( this.baseURI.resolve( ref.baseURI ), ref.jsonPointer );
            }
            catch (Exception cantHappen) {
                throw new InternalErrorException(MessageFormat.format(SchemaMessageBundle
                    .SCHEMA_REFERENCE_INTERNAL_RESOLVE_ERROR, ref), cantHappen);
            }
        }
    }
    

    /**
     * Create a reference to a child object.
     *
     * @param childElements  The elements of the JSON Pointer for the child.
     * @return The child reference.
     */
    public SchemaReference createChildReference(String... childElements) {
        // These checks run only when assertions are enabled. The elements are stored as given,
        // unescaped.
        assert( childElements != null && childElements.length >= 1 );
        for (String childElement : childElements) {
            assert( childElement != null && childElement.length() > 0);
        }
        List<String> childPointerElements = new ArrayList<String>( this.jsonPointer.size() + childElements.length );
        childPointerElements.addAll( this.jsonPointer );
        for (String childElement : childElements) {
            childPointerElements.add( childElement );
        }
        return( new SchemaReference( this.baseURI, childPointerElements ) );
    }

    
    /**
     * @return the baseURI
     */
    URI getBaseURI() {
        return baseURI;
    }

    
    /**
     * @return The pointer elements that follow the '#' in the reference (which is not quoted and
     *         thus might include a '%' in its value).
     */
    List<String> getJSONPointer() {
        // This returns the stored list itself, which is immutable when the reference was built
        // without a fragment.
        return jsonPointer;
    }

    
    /**
     * @return The JSON Pointer as a string.
     */
    String toJSONPointerString() {
        StringBuilder sb = new StringBuilder();
        for (String elt : this.jsonPointer) {
            sb.append( '/' );
            // Escaping runs in the reverse order of parsing: '~' first, so a slash becomes "~1"
            // and not "~01".
            String escaped = elt.replace( "~", "~0" ).replace( "/", "~1" );
            for (int i = 0; i < escaped.length(); i++) {
                char c = escaped.charAt( i );
                // '%' is not in this set, so a literal '%' in a name is written as "%25" and
                // parses back to '%'.
                if (   (c >= '0' && c <= '9')
                    || (c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || c == '?'
                    || c == '/'
                    || c == ':'
                    || c == '@'
                    || c == '-'
                    || c == '.'
                    || c == '_'
                    || c == '~'
                    || c == '!'
                    || c == '$'
                    || c == '&'
                    || c == '\''
                    || c == '('
                    || c == ')'
                    || c == '*'
                    || c == '+'
                    || c == ','
                    || c == ';'
                    || c == '='
                   ) {
                    sb.append( c );
                }
                else if (c > 0xFF) {
                    // %XX holds one char up to 0xFF only, so a wider char is written as itself,
                    // which the parser keeps as it is.
                    sb.append( c );
                }
                else {
                    // Each other char outside the set becomes %XX in upper case hex; for example a
                    // space (0x20) gives high 2 and low 0, which is "%20".
                    int high = (c & 0xF0) >> 4;
                    int low  =  c & 0x0F;
                    sb.append( '%' );
                    if (high < 10) {
                        sb.append( (char)('0' +  high      )  );
                    }
                    else {
                        sb.append( (char)('A' + (high - 10))  );
                    }
                    if (low < 10) {
                        sb.append( (char)('0' +  low      )  );
                    }
                    else {
                        sb.append( (char)('A' + (low - 10))  );
                    }
                }
            }
        }
        return( sb.toString() );
    }

    /**
     * @return The base URI of the schema reference as a schema reference with no fragment.
     */
    public SchemaReference getBaseURIAsSchemaReference() {
        // The result keeps this base URI and drops the whole pointer.
        return( new SchemaReference( this.baseURI, Collections.<String>emptyList() ) );
    }


    /**
     * @return The string representation for this schema reference.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append( this.baseURI.toString() );
        // An empty pointer leaves out '#', so "x#" and "x" print the same. Both also compare
        // equal, since both hold empty lists.
        if (this.jsonPointer.size() > 0) {
            sb.append( '#' );
            sb.append( this.toJSONPointerString() );
        }
        return( sb.toString() );
    }


    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // This uses the same two fields as equals. An empty list from emptyList() and an empty
        // ArrayList are equal and hash alike.
        return (this.baseURI.hashCode() ^ this.jsonPointer.hashCode() );
    }


    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        else if (!(o instanceof SchemaReference)) {
            return false;
        }
        else {
            return (this.baseURI.equals( ((SchemaReference)o).baseURI ) && (this.jsonPointer.equals( ((SchemaReference)o).jsonPointer) ));
        }
    }

}
