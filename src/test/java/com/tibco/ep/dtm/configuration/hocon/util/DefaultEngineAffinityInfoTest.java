/*
 * Covers an engine directory's default-affinity.conf: reading entries, matching by name, type and
 * version, adding without duplicates, writing and rereading, clearing (which deletes the file),
 * and rejecting files that break the schema as well as a missing directory.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultEngineAffinityInfoTest {

    /**
     * JUnit gives each test a fresh empty directory that stands in for the engine directory.
     */
    @TempDir
    Path engine;

    @Test
    void readsAddsWritesAndClears() throws Exception {
        Files.writeString(engine.resolve("default-affinity.conf"),
            "configurations = [ { name = a, type = t }, { name = b, type = t, version = \"1\" } ]\n");
        DefaultEngineAffinityInfo info = new DefaultEngineAffinityInfo(engine);
        assertEquals(2, info.size());
        // Entry a has no version, so it matches any version, while b matches only its own version
        // 1.
        assertTrue(info.hasConfig("a", "t", "9"));
        assertTrue(info.hasConfig("b", "t", "1"));
        assertFalse(info.hasConfig("b", "t", "2"));

        info.addConfig("b", "t", "2");
        // Adding the same entry twice counts once: two existing entries plus one new gives 3.
        info.addConfig("b", "t", "2");
        assertEquals(3, info.size());
        info.write();
        DefaultEngineAffinityInfo reread = new DefaultEngineAffinityInfo(engine);
        assertEquals(3, reread.size());
        assertTrue(reread.hasConfig("b", "t", "2"));

        // After clear the file is gone, and a new reader on the same directory sees an empty list
        // instead of failing.
        reread.clear();
        assertTrue(reread.isEmpty());
        assertFalse(Files.exists(reread.getFilePath()));
        assertTrue(new DefaultEngineAffinityInfo(engine).isEmpty());
    }

    @Test
    void fileBreakingItsSchemaIsInvalid() throws Exception {
        // name has the wrong type and other is an extra top-level key.
        Files.writeString(engine.resolve("default-affinity.conf"), "configurations = [ { name = 5 } ]\nother = x\n");
        ValidationException e = assertThrows(ValidationException.class, () -> new DefaultEngineAffinityInfo(engine));
        assertTrue(e.getMessage().contains("is not valid"), e.getMessage());
        Files.writeString(engine.resolve("default-affinity.conf"), "noConfigurations = []\n");
        assertThrows(ValidationException.class, () -> new DefaultEngineAffinityInfo(engine));
        Files.writeString(engine.resolve("default-affinity.conf"), "configurations = [ { type = t, version = \"1\" } ]\n");
        assertThrows(ValidationException.class, () -> new DefaultEngineAffinityInfo(engine));
        // A missing directory is rejected, unlike a missing file in an existing directory.
        assertThrows(ValidationException.class, () -> new DefaultEngineAffinityInfo(engine.resolve("none")));
    }
}
