package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.InternalErrorException;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Class to represent a {@link SchemaNavigator} path expression.
 *
 * The path is rewritten so that {@code ConfigUtil.splitPath} can be used without modifications.
 *
 * This object is immutable.
 *
 */
public class NavigatorPath {
    // Each element of this path is a single key or an array element indicator.

    final String pathStr;
    // matches an array element such as [3], optionally followed by the rest of a path
    private static Pattern ARRAY_ELT_PATTERN;

    static {
        try {
            // The whole first element must match; group 1 holds the digits. For example, "[3]"
            // gives group 1 "3".
            ARRAY_ELT_PATTERN = Pattern.compile("\\[([0-9]+)\\]\\.?(.*)");
        } catch (PatternSyntaxException e) {
            throw new InternalErrorException(SchemaMessageBundle.SCHEMA_PATTERN_COMPILE_ERROR, e);
        }
    }

    /**
     * Constructor.
     *
     * @param pathStr the dot separated key path string to represent
     */
    public NavigatorPath(final String pathStr) {
        BasicUtils.assertNotNull("pathStr", pathStr);
        // The rewritten form is what is stored and what toString returns. For example, a[3].b
        // becomes a."[3]".b, which splitPath turns into a, [3], b.
        this.pathStr = rewrite(pathStr);
    }

    /**
     * Is the path empty?
     *
     * @return boolean result
     */
    public boolean isEmpty() {
        return pathStr.isEmpty();
    }

    @Override
    public String toString() {
        return pathStr;
    }

    /**
     * Rewrite box-bracket array indicators outside of quoted strings into quoted path elements,
     * separated from a preceding key by a period.
     *
     * This requires knowing whether we are in the middle of a quoted string (and if so ignoring brackets).
     *
     * @param string the input path string
     * @return the re-written path string
     */
    private static String rewrite(final String string) {
        // Trimmed first, so idx > 0 below refers to the trimmed text. A leading bracket gets no
        // separating period.
        final String trimmedString = string.trim();
        var escaping = false;
        var quoting = false;
        var multiQuoting = false;

        var sb = new StringBuilder();
        for (int idx = 0; idx < trimmedString.length(); idx++) {
            var c = trimmedString.charAt(idx);
            // Toggling makes a pair of backslashes cancel, so only an odd run escapes the next
            // quote.
            if (c == '\\') {
                sb.append(c);
                // toggle escaping on each backslash
                escaping = !escaping;
            } else if (c == '"') {
                if (escaping) {
                    escaping = false;
                } else {
                    // A triple quote toggles multi-line quoting, and quoting follows it. Inside
                    // triple quotes, single quotes do not change quoting.
                    if (idx + 2 < trimmedString.length() &&
                        trimmedString.charAt(idx + 1) == '"' &&
                        trimmedString.charAt(idx + 2) == '"') {
                        multiQuoting = !multiQuoting;
                        quoting = multiQuoting;
                    } else if (!multiQuoting) {
                        quoting = !quoting;
                    }
                }
                sb.append(c);
            } else if (c == '[') {
                // Brackets inside quotes are copied unchanged.
                if (!quoting) {
                    if (idx > 0) {
                        // separate the bracketed element from what precedes it, unless it starts the path
                        sb.append('.');
                    }
                    sb.append('"');
                }
                sb.append(c);
                escaping = false;
            } else if (c == ']') {
                sb.append(c);
                if (!quoting) {
                    sb.append('"');
                }
                escaping = false;
            } else {
                sb.append(c);
                escaping = false;
            }
        }
        return sb.toString();
    }

    /**
     * Return the first element of the path. If the path is empty, then return an empty string.
     * If the path cannot be split, return {@code null}.
     *
     * @return the first element
     */
    public String firstPathElement() {
        try {
            // An empty path is answered before splitting.
            if (pathStr.isEmpty()) {
                return "";
            }
            // An unsplittable path returns null, so callers must check for it.
            return ConfigUtil.splitPath(pathStr).get(0);
        } catch (ConfigException ignore) {
            // this path is broken, return null
            return null;
        }
    }

    /**
     * Does path reference an element of an array? If so, return the array index. Otherwise, return -1.
     *
     * @return index, or -1 of none
     */
    public int firstPathElementArrayIndex() {
        String firstElement;
        // A broken path gives -1, the same as a path whose first element is not an array index.
        if ((firstElement = firstPathElement()) == null) {
            return -1;
        } else {
            final Matcher m = ARRAY_ELT_PATTERN.matcher(firstElement);
            if (!m.matches()) {
                return -1;
            } else {
                try {
                    // The pattern guarantees digits, so this fails only on overflow. For example,
                    // [99999999999] gives -1.
                    return Integer.parseInt(firstElement.substring(m.start(1), m.end(1)));
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
    }

    /**
     * Return the last element of the path. If the path is empty, then return an empty string.
     *
     * @return the last element, or an empty string if none
     */
    public String lastPathElement() {
        try {
            if (pathStr.isEmpty()) {
                return "";
            }
            final List<String> pathElements = ConfigUtil.splitPath(pathStr);
            return pathElements.get(pathElements.size() - 1);
        } catch (ConfigException ignore) {
            // this path is broken, return null
            return null;
        }
    }

    /**
     * Return a new {@code NavigatorPath} of the rest of the path, without the first element.
     *
     * @return the path without the first element, or an empty path if there isn't one.
     */
    public NavigatorPath restOfPath() {
        try {
            if (pathStr.isEmpty()) {
                return new NavigatorPath("");
            }
            List<String> pathElements = ConfigUtil.splitPath(pathStr);
            // The rebuilt string goes through rewrite again, and brackets that are already quoted
            // are left as they are. This method, like startOfPath, returns null for a broken path.
            return pathElements.size() == 1 ?
                    new NavigatorPath("") :
                    new NavigatorPath(ConfigUtil.joinPath(pathElements.subList(1, pathElements.size())));
        } catch (ConfigException ignore) {
            // this path is broken, return null
            return null;
        }
    }

    /**
     * Return the start of the path, without the last element.
     *
     * @return the path without the last element, or an empty path if there isn't one.
     */
    public NavigatorPath startOfPath() {
        try {
            if (pathStr.isEmpty()) {
                return new NavigatorPath("");
            }
            final List<String> pathElements = ConfigUtil.splitPath(pathStr);
            return pathElements.size() == 1 ?
                    new NavigatorPath("") :
                    new NavigatorPath(ConfigUtil.joinPath(pathElements.subList(0, pathElements.size() - 1)));
        } catch (ConfigException ignore) {
            // this path is broken, return null
            return null;
        }
    }
}
