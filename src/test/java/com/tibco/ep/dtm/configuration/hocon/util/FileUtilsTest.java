/*
 * Checks FileUtils path validation, recursive deletion and emptiness checks, forward-slash path
 * formatting, and reading a jar manifest's Class-Path through either a ZipFile or a
 * ZipInputStream. Each test works inside its own JUnit temporary directory, so files made in one
 * test never reach another.
 */
package com.tibco.ep.dtm.configuration.hocon.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

    /**
     * JUnit injects a fresh temporary directory for each test and deletes it afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void validatePaths() throws Exception {
        Path file = Files.writeString(dir.resolve("f.txt"), "x");
        FileUtils.validateFolderPath(dir);
        FileUtils.validateFilePath(file);
        // A regular file passed as a folder is rejected, and the message must start with the
        // file's absolute path.
        ValidationException e = assertThrows(ValidationException.class, () -> FileUtils.validateFolderPath(file));
        assertTrue(e.getMessage().startsWith("The folder " + file.toAbsolutePath()), e.getMessage());
        e = assertThrows(ValidationException.class, () -> FileUtils.validateFilePath(dir.resolve("none")));
        assertTrue(e.getMessage().contains("does not exist"), e.getMessage());
        // An existing directory is also rejected as a file path, so validateFilePath needs a
        // regular file, not just any existing path.
        assertThrows(ValidationException.class, () -> FileUtils.validateFilePath(dir));
    }

    @Test
    void removeAllAndIsEmpty() throws Exception {
        Path sub = Files.createDirectories(dir.resolve("a/b"));
        Files.writeString(sub.resolve("f"), "x");
        assertFalse(FileUtils.isEmpty(dir));
        // Removing "a" must also delete the nested "b" and its file "f", leaving the temporary
        // directory itself empty.
        FileUtils.removeAll(dir.resolve("a"));
        assertTrue(FileUtils.isEmpty(dir));
        Path file = Files.writeString(dir.resolve("g"), "x");
        // removeAll also accepts a single regular file, not only a directory tree.
        FileUtils.removeAll(file);
        assertFalse(Files.exists(file));
    }

    @Test
    void forwardSlashPath() {
        // Path.of joins with the platform separator, which is a backslash on Windows, yet the
        // result must use "/" on every platform.
        assertEquals("a/b/c", FileUtils.toForwardSlashPath(Path.of("a", "b", "c")));
    }

    @Test
    void manifestClassPathOfJar() throws Exception {
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The leading, trailing and doubled spaces check that empty tokens are dropped, so "
        // lib/a.jar  lib/b.jar " yields exactly two entries.
        m.getMainAttributes().put(Attributes.Name.CLASS_PATH, " lib/a.jar  lib/b.jar ");
        Path jar = dir.resolve("t.jar");
        // Passing the manifest to the constructor writes it as the jar's entry, so no other
        // entries are needed.
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar.toFile()), m)) {
            // manifest only
        }
        try (ZipFile zf = new ZipFile(jar.toFile())) {
            assertArrayEquals(new String[] { "lib/a.jar", "lib/b.jar" },
                FileUtils.getManifestClassPath(FileUtils.getZipFileManifest(zf)));
        }
        // Reading the same jar as a stream must find the same two Class-Path entries.
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(jar))) {
            assertEquals(2, FileUtils.getManifestClassPath(FileUtils.getZipStreamManifest(zis)).length);
        }
        // A null manifest yields an empty array rather than an exception.
        assertEquals(0, FileUtils.getManifestClassPath(null).length);
    }
}
