package com.tibco.ep.dtm.configuration.hocon.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.MessageFormat;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * This class provides static utilities for working with files.
 */
public class FileUtils {

    private static final String UNIX_FILE_SEPARATOR = "/";
    
    /**
     * Standard location for the manifest entry in a Zip file.
     * 
     */
    private static final String MANIFEST_ENTRY = "META-INF/MANIFEST.MF";

    /**
     * Validates a folderPath. It is invalid if it doesn't exist, can't be read, or isn't a
     * directory.
     *
     * @param folderPath
     *            The path to validate.
     * @throws ValidationException
     *            Thrown if the folderPath is invalid.
     */
    public static void validateFolderPath(Path folderPath) throws ValidationException {

        BasicUtils.assertNotNull("folderPath", folderPath); //$NON-NLS-1$

        // All three failures give the same message, which contains the absolute path.
        if (!Files.exists(folderPath) || !Files.isReadable(folderPath) || !Files.isDirectory(folderPath)) {
            throw new ValidationException(
                            MessageFormat.format(UtilMessageBundle.FILE_UTILS_INVALID_FOLDER,
                                            folderPath.toAbsolutePath()));
        }
    }

    /**
     * Validates a filePath. It is invalid if it doesn't exist, can't be read, or is a directory.
     *
     * @param filePath
     *            The path to validate.
     * @throws ValidationException
     *            Thrown if the filePath is invalid.
     */
    public static void validateFilePath(Path filePath) throws ValidationException {

        BasicUtils.assertNotNull("filePath", filePath); //$NON-NLS-1$

        // Only directories are rejected. Other non-regular files that exist and are readable pass.
        if (!Files.exists(filePath) || !Files.isReadable(filePath) || Files.isDirectory(filePath)) {
            throw new ValidationException(MessageFormat.format(UtilMessageBundle.FILE_UTILS_INVALID_FILE,
                    filePath.toAbsolutePath()));
        }
    }

    /**
     * Removes a regular file, or a folder together with all of its contents.
     * @param rootPath
     *            The path to the file or folder to remove.
     * @throws IOException
     *            Thrown if there is an issue trying to remove the files or
     * directories.
     */
    public static void removeAll(Path rootPath) throws IOException {

        BasicUtils.assertNotNull("rootPath", rootPath); //$NON-NLS-1$

        // A path that is neither a directory nor a regular file is ignored without error, and so
        // is a missing path.
        if (Files.isDirectory(rootPath)) {
        Files.walkFileTree(rootPath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs) throws IOException {

                    // Files are deleted as they are visited. Each directory is removed afterwards
                    // in postVisitDirectory, once it is empty.
                    Files.delete(filePath);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path d, IOException ex) throws IOException {
                // A failure while listing the directory is rethrown, which ends the walk with the
                // remaining entries left in place.
                if (ex != null)
                    throw ex;

                    Files.delete(d);
                return FileVisitResult.CONTINUE;
            }
        });
        } else if (Files.isRegularFile(rootPath)) {
            Files.delete(rootPath);
        }
    }

    /**
     * Checks to see if a folder path is empty. An empty folder path is one that contains no entries.
     *
     * @param p
     *            The path to check.
     * @return Returns <code>true</code> if the path doesn't contain any entries. Otherwise
     *            <code>false</code> is returned.
     * @throws IOException
     *            Thrown if a problem is encountered trying to read the path.
     */
    public static boolean isEmpty(Path p) throws IOException {

        BasicUtils.assertNotNull("p", p);

        // Throws if p is not a directory. The stream is closed after the first check.
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(p);) {
            return !dirStream.iterator().hasNext();
        }
    }

    /**
     * Converts a path to a string with all directory separators as forward slashes.
     *
     * @param path
     *            The path to convert.
     * @return Returns a string representation of the path that will work cross-platform without
     *            normalization.
     */
    public static String toForwardSlashPath(Path path) {
        BasicUtils.assertNotNull("path", path);
        return toForwardSlashPath(path.toString());
    }

    /**
     * Converts a platform-specific path string (e.g. a string representation of a <code>Path</code>)
     * into a platform-independent one (by replacing all instances of the file.separator property with
     * '/').
     *
     * @param path
     *            A platform-specific path.
     * @return The platform-specific path converted to a string with no instances of file.separator
     */
    public static String toForwardSlashPath(String path) {
        BasicUtils.assertNotNull("path", path);
        final String forwardPath;

        // On platforms with "/" separators the string is returned unchanged. On Windows, "a\b\c"
        // becomes "a/b/c".
        if (File.separator.equals(UNIX_FILE_SEPARATOR)) {
            // No change needed.
            forwardPath = path;
        } else {
            forwardPath = path.replace(File.separator, UNIX_FILE_SEPARATOR);
        }

        return forwardPath;
    }
    
    /**
     * Returns null when the archive has no manifest entry. The entry name must match exactly.
     */
    public static Manifest getZipFileManifest(ZipFile zf) throws IOException { 
        ZipEntry ent = zf.getEntry(MANIFEST_ENTRY);
        if (ent == null) {
            return null;
        }
        try (InputStream is = zf.getInputStream(ent);) {
            return new Manifest(is);
        }
    }
    /**
     * This moves the caller's stream forward. If no manifest is found, every entry has been
     * consumed before null is returned.
     */
    public static Manifest getZipStreamManifest(ZipInputStream zis) throws IOException { 
            ZipEntry zipEntry;
            while ( (zipEntry = zis.getNextEntry()) != null ) {
                if (zipEntry.getName().equals(MANIFEST_ENTRY)) {
                    return new Manifest(zis);
                }
            }
            return null;
    }
    
    public static String[] getManifestClassPath(Manifest m) {
        return getManifestPath(m, Attributes.Name.CLASS_PATH.toString());
    }
    
    /**
     * A null manifest or a missing attribute gives an empty array, never null.
     */
    public static String[] getManifestPath(Manifest m, String propertyName) {
        if (m == null) {
            return new String[0];
        }
        String path = m.getMainAttributes().getValue(propertyName);
        if (path == null) {
            return new String[0];
        }

        // Splits on runs of whitespace after trimming, e.g. " a.jar  b.jar " gives ["a.jar",
        // "b.jar"]. A value that is blank after trimming gives one empty string.
        return path.trim().split("\\s+");
    }
}
