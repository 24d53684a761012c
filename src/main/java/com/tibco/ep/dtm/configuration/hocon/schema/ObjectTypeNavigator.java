/*
 * Resolves the sub-schema that a navigation path reaches inside an object-typed schema, consuming
 * one path element per step. The first element is looked up first among exact property names, then
 * among property-name patterns, then in the additional-properties schema. The chosen child schema
 * and the rest of the path go back to the SchemaNavigator, which recurses until the path is empty.
 * A null path, or an element that matches nothing, yields null.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Type navigator for object types.
 */

class ObjectTypeNavigator extends TypeNavigator
{
  ObjectTypeNavigator(Schema schema, SchemaNavigator navigator)
  {
    super(schema, navigator);
  }

  @Override
  Schema getSchemaForPath(NavigatorPath path)
  {
    // A null path means there is nothing to resolve, which callers see the same way as an
    // unmatched name.
    if (path == null) {
      return null;
    }
    else if (path.isEmpty())
    {
      // An empty path means navigation has arrived, so this object schema is itself the answer.
      return getSchema();
    }
    else {
      String currentPathElt = path.firstPathElement();
      NavigatorPath restOfPath = path.restOfPath();
      // If either part cannot be split off, the method falls through to the final null return.
      if ((currentPathElt != null) && (restOfPath != null))
      {
        // The property maps are rebuilt from the schema on every call; nothing is cached between
        // navigations.
        PropertiesPropertyHandler.PropertiesResult result = new PropertiesPropertyHandler().handleProperty(getSchema());
        Map<String, Schema> propertiesSchemas = result.getPropertiesSchemas();
        Map<String, Schema> patternPropertiesSchemas = result.getPatternPropertiesSchemas();
        Map<String, Pattern> compiledPatterns = result.getCompiledPatterns();
        Schema additionalPropertiesSchema = result.getAdditionalPropertiesSchema();

        // An exact property name takes precedence over any pattern that would also match it.
        Schema propertySchema = propertiesSchemas.get(currentPathElt);
        if (propertySchema != null)
        {
          DEBUG_LOGGER.trace("navigating {} with \"{}\", recursing on {} with \"{}\"",
                             getSchema(),
                             path,
                             propertySchema,
                             restOfPath);

          return getNavigator().getSchemaForPath(propertySchema, restOfPath);
        }
        else {
          // The first pattern that fully matches, in the map's iteration order, is used, and later
          // matches are not tried. Each pattern key is expected to have an entry in
          // compiledPatterns.
          for (Map.Entry<String, Schema> ent : patternPropertiesSchemas.entrySet()) {
            Matcher m = compiledPatterns.get(ent.getKey()).matcher(currentPathElt);
            if (m.matches()) {
              DEBUG_LOGGER.trace("navigating {} with \"{}\", recursing on {} with \"{}\"",
                                 getSchema(),
                                 path,
                                 ent.getValue(),
                                 restOfPath);

              return getNavigator().getSchemaForPath(ent.getValue(), restOfPath);
            }
          }

          // The additional-properties schema applies only when neither an exact name nor a pattern
          // matched.
          if (additionalPropertiesSchema != null) {
            DEBUG_LOGGER.trace("navigating {} with \"{}\", recursing on {} with \"{}\"",
                               getSchema(),
                               path,
                               additionalPropertiesSchema,
                               restOfPath);

            return getNavigator().getSchemaForPath(additionalPropertiesSchema, restOfPath);
          }
        }

        DEBUG_LOGGER.trace("navigating {} with \"{}\", no appropriate schema for {}, returning null",
                           getSchema(),
                           path,
                           currentPathElt);

        return null;
      }

      return null;
    }
  }
}
