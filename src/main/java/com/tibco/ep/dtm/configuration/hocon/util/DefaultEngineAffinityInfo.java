package com.tibco.ep.dtm.configuration.hocon.util;

import com.tibco.ep.dtm.configuration.hocon.schema.SchemaReference;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationResult;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValueFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helper class for working with default engine affinity configuration files embedded in engine
 * archives.
 *
 * Default engine affinity configuration files contain a default set of logical configuration
 * settings that should be applied to a host if it does not have a host configuration file.
 *
 */
public class DefaultEngineAffinityInfo {

    /**
     * The file is looked up directly inside the engine folder given to the constructor.
     */
    private static final String AFFINITY_FILE_NAME = "default-affinity.conf"; //$NON-NLS-1$
    private static final String AFFINITY_SCHEMA_RESOURCE_NAME = "/com/tibco/ep/dtm/configuration/hocon/util/DefaultEngineAffinityInfo.schema";

    private final Path affinityFile;

    /**
     * This field always holds a "configurations" list, either parsed and schema-validated from the
     * file or empty. Config is immutable, so updates replace this field.
     */
    private Config configs;

    private static final String CONFIGURATIONS_KEY = "configurations";
    private static final String NAME_KEY = "name";
    private static final String TYPE_KEY = "type";
    private static final String VERSION_KEY = "version";

    /**
     * Constructor.
     *
     * @param engineFolderPath
     *            The path to the engine folder.
     * @throws ValidationException
     *            Thrown if the engineFolderPath is invalid.
     * @throws IOException
     *            Thrown if there is a problem reading the file.
     */
    public DefaultEngineAffinityInfo(Path engineFolderPath) throws ValidationException, IOException {

        BasicUtils.assertNotNull("engineFolderPath", engineFolderPath);
        // The folder must exist and be readable, but the affinity file itself is optional.
        FileUtils.validateFolderPath(engineFolderPath);
        affinityFile = engineFolderPath.resolve(AFFINITY_FILE_NAME);
        // A missing file is not an error. The object starts empty, and write() creates the file.
        if (Files.isRegularFile(affinityFile)) {

            try (BufferedReader r = Files.newBufferedReader(affinityFile);) {                
                // Read and parse the affinity file.
                configs = ConfigUtils.parseReader(r);

                // Schema-validate the configuration.
                ValidationResult result = new Validator().validate(this.configs, new SchemaReference(
                        AFFINITY_SCHEMA_RESOURCE_NAME));
                // Schema errors are reported as a ValidationException, with the validator's
                // details as the cause.
                if (result.hasErrors()) {
                    throw new ValidationException(MessageFormat.format(
                            UtilMessageBundle.DEFAULT_ENGINE_AFFINITY_INFO_VALIDATION_ERRORS, affinityFile), result
                                .toException());
                }
            } catch (ConfigException.IO e) {
                // ConfigException.IO is caught before its superclass. Read failures become
                // IOException, and parse or other config errors become ValidationException.
                throw new IOException(MessageFormat.format(UtilMessageBundle.DEFAULT_ENGINE_AFFINITY_INFO_READ_ERROR,
                        affinityFile), e);
            } catch (ConfigException e) {
                throw new ValidationException(MessageFormat.format(
                        UtilMessageBundle.DEFAULT_ENGINE_AFFINITY_INFO_VALIDATION_ERRORS, affinityFile), e);
            }
        } else {
            configs = makeEmptyConfig();
        }
    }

    /**
     * Returns the <code>Path</code> to the .conf file represented by this object.
     *
     * @return the <code>Path</code> to the .conf file represented by this object.
     */
    public Path getFilePath() {
        return this.affinityFile;
    }

    /**
     * Adds a configuration to this engine affinity info, if this affinity info doesn't already have a
     * config with the same name, type and version as the passed in config. The name, type and version
     * cooperatively uniquely identifies the logical configuration.
     *
     * Since logical configurations can be versioned, it is perfectly legal to have two logical
     * configurations with the same name and type, as long as their versions differ.
     *
     * @param name
     *            The name of the logical configuration to add.
     * @param type
     *            The type of the logical configuration to add.
     * @param version
     *            The version of the logical configuration to add.
     */
    public void addConfig(String name, String type, String version) {

        BasicUtils.assertNotNull("name", name); //$NON-NLS-1$
        BasicUtils.assertNotNull("type", type); //$NON-NLS-1$
        BasicUtils.assertNotNull("version", version); //$NON-NLS-1$

        // The list from Config cannot be modified, so it is copied. The copy replaces the stored
        // list below.
        List<ConfigObject> configs = new ArrayList<ConfigObject>(this.configs.getObjectList(CONFIGURATIONS_KEY));

        for (ConfigObject config : configs) {

            // An entry is identified by name, type and version together. The same name and type
            // with another version is a separate entry. An existing entry without a version is
            // never treated as a duplicate.
            if (config.get(NAME_KEY).unwrapped().equals(name)) {
                if (config.get(TYPE_KEY).unwrapped().equals(type)) {

                    if (config.containsKey(VERSION_KEY) && config.get(VERSION_KEY).unwrapped().equals(version)) {
                        // This config is already in the list.
                        return;
                    }
                }
            }
        }

        // The config isn't in the list, add it.
        Config config = ConfigFactory.empty()
                        .withValue(NAME_KEY, ConfigValueFactory.fromAnyRef(name))
                        .withValue(TYPE_KEY, ConfigValueFactory.fromAnyRef(type))
                        .withValue(VERSION_KEY, ConfigValueFactory.fromAnyRef(version));
        configs.add(config.root());
        // withValue returns a new Config, so the field must be reassigned for the addition to take
        // effect. Nothing reaches disk until write().
        this.configs = this.configs.withValue(CONFIGURATIONS_KEY, ConfigValueFactory.fromIterable(configs));
    }

    /**
     * Checks to see if this affinity info has the specified name and type.
     *
     * @param name
     *            The name of the logical configuration to check for.
     * @param type
     *            The type of the logical configuration to check for.
     * @param version
     *            The version of the logical configuration to check for.
     * @return Returns true if the affinity info has a config with the specified name and type,
     *            otherwise returns false.
     */
    public boolean hasConfig(String name, String type, String version) {

        BasicUtils.assertNotNull("name", name); //$NON-NLS-1$
        BasicUtils.assertNotNull("type", type); //$NON-NLS-1$
        BasicUtils.assertNotNull("version", version); //$NON-NLS-1$

        // Matching rules: an exact name, type and version match returns true. An entry without a
        // version matches any version, but only if no entry with the same name and type has a
        // different version. Example: with entries {a,t} and {a,t,2}, asking for version 1 gives
        // false and version 2 gives true.
        boolean nameAndTypeMatch = false;
        boolean nameAndTypeMatchVersionDifferent = false;

        for (Config config : this.configs.getConfigList(CONFIGURATIONS_KEY)) {

            if (config.getString(NAME_KEY).equals(name)) {
                if (config.getString(TYPE_KEY).equals(type)) {

                    nameAndTypeMatch = true;

                    // Check the version.
                    if (config.hasPath(VERSION_KEY)) {
                        if (config.getString(VERSION_KEY).equals(version)) {
                            // Versions match, we can stop searching.
                            return true;
                        }
                        // If we don't find an exact match, we need to know if
                        // there were one or more versioned configs that didn't match.
                        nameAndTypeMatchVersionDifferent = true;
                    }
                }
            }
        }

        // If we got this far, we know we either didn't find the name and type, or we found
        // a versioned config and the versions didn't match.
        if (nameAndTypeMatchVersionDifferent) {
            return false;
        }

        return nameAndTypeMatch;
    }

    /**
     * Removes all entries from this object and deletes the underlying file.
     *
     * @throws IOException
     *             Thrown if there is a problem deleting the file.
     */
    public void clear() throws IOException {
        // The file is deleted first. If deletion throws, the in-memory entries are left unchanged.
        Files.deleteIfExists(affinityFile);
        this.configs = makeEmptyConfig();
    }

    /**
     * Checks to see if this affinity info has no config entries.
     *
     * @return Returns true if this affinity info is empty, otherwise returns false.
     */
    public boolean isEmpty() {
        return this.configs.getConfigList(CONFIGURATIONS_KEY).isEmpty();
    }

    /**
     * Gets the number of logical configurations in this affinity info.
     *
     * @return The number of logical configurations in this affinity info.
     */
    public int size() {
        return this.configs.getConfigList(CONFIGURATIONS_KEY).size();
    }

    /**
     * Writes the configuration to the file represented by this object.
     *
     * @throws IOException
     *             Thrown if there is a problem writing the file.
     */
    public void write() throws IOException {

        // An existing file is overwritten and a missing one is created. The parent folder must
        // still exist.
        try (Writer w = Files.newBufferedWriter(affinityFile);) {
            ConfigUtils.renderConfig(this.configs, w);
        } catch (ConfigException.IO | IOException e) {
            // Both config rendering I/O failures and plain IOExceptions are reported as
            // IOException, with the file path in the message.
            throw new IOException(MessageFormat.format(UtilMessageBundle.DEFAULT_ENGINE_AFFINITY_INFO_WRITE_ERROR,
                    affinityFile), e);
        }
    }

    /**
     * Even an empty config has the "configurations" key, so getConfigList in isEmpty, size and
     * hasConfig always finds the path.
     */
    private Config makeEmptyConfig() {
        return ConfigFactory.empty()
                        .withValue(CONFIGURATIONS_KEY, ConfigValueFactory.fromIterable(Collections.emptyList()));
    }
}
