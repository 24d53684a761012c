package com.tibco.ep.dtm.configuration.hocon.schema;

import java.util.Set;

/**
 * The schemas that the tests' registry indexes: two class schemas, a path that names no schema and
 * a schema that does not parse.
 */
public class TestSchemaInfoProvider implements SchemaInfoProvider {

    @Override
    public Set<String> getSchemaResourcePaths() {
        return Set.of("/com/example/node/Engine.schema", "/com/example/registry/Catalog.schema",
            "/com/example/registry/Missing.schema", "/com/example/registry/Unparsable.schema");
    }
}
