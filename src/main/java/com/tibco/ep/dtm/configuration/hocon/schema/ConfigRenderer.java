package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigUtil;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Writes a configuration of a configuration class as HOCON text, optionally inside a document
 * envelope and with comments taken from the class's schema.
 */
public class ConfigRenderer {

	/**
	 * How a configuration is rendered.
	 */
	public static class RenderOptions {

		/** the header comment that stands for "no header given" */
		private static final String NO_HEADER = "***NONE***"; //$NON-NLS-1$

		private String headerComment = NO_HEADER;
		private boolean withEnvelope;
		private String envelopeType;
		private String envelopeName;
		private boolean commentAllValues;
		private boolean propertyComments;

		/**
		 * @return a copy of these options
		 */
		public RenderOptions copyOf() {
			RenderOptions copy = new RenderOptions();
			copy.headerComment = headerComment;
			copy.withEnvelope = withEnvelope;
			copy.envelopeType = envelopeType;
			copy.envelopeName = envelopeName;
			copy.commentAllValues = commentAllValues;
			copy.propertyComments = propertyComments;
			return copy;
		}

		/**
		 * @return the comment written at the top of the text, one line per line; "***NONE***" if none was given
		 */
		public String getHeaderComment() {
			return headerComment;
		}

		/**
		 * @param headerComment the comment written at the top of the text; empty or "***NONE***" for none
		 * @return these options
		 */
		public RenderOptions setHeaderComment(String headerComment) {
			BasicUtils.assertNotNull("headerComment", headerComment); //$NON-NLS-1$
			this.headerComment = headerComment;
			return this;
		}

		/**
		 * @param withEnvelope whether the configuration is written inside a document envelope
		 * @return these options
		 */
		public RenderOptions setWithEnvelope(boolean withEnvelope) {
			this.withEnvelope = withEnvelope;
			return this;
		}

		/**
		 * @param envelopeType the type written in the envelope
		 * @return these options
		 */
		public RenderOptions setEnvelopeType(String envelopeType) {
			this.envelopeType = envelopeType;
			return this;
		}

		/**
		 * @param envelopeName the name written in the envelope
		 * @return these options
		 */
		public RenderOptions setEnvelopeName(String envelopeName) {
			this.envelopeName = envelopeName;
			return this;
		}

		/**
		 * @param commentAllValues whether each value is marked as a default or a sample value
		 * @return these options
		 */
		public RenderOptions setCommentAllValues(boolean commentAllValues) {
			this.commentAllValues = commentAllValues;
			return this;
		}

		/**
		 * @param propertyComments whether each property's schema description is written above it
		 * @return these options
		 */
		public RenderOptions setPropertyComments(boolean propertyComments) {
			this.propertyComments = propertyComments;
			return this;
		}
	}

	private static final String ENVELOPE_VERSION = "1.0.0"; //$NON-NLS-1$

	private final SchemaNavigator navigator;

	/**
	 * @param navigator navigator whose root schema is the configuration class's schema
	 */
	ConfigRenderer(SchemaNavigator navigator) {
		this.navigator = navigator;
	}

	/**
	 * Writes a configuration.
	 *
	 * @param config the configuration of the class
	 * @param configClassName the class name, the key of the configuration in the envelope
	 * @param options how to render
	 * @param writer where to write
	 * @throws IOException if writing fails
	 */
	void render(Config config, String configClassName, RenderOptions options, Writer writer) throws IOException {
		ConfigObject document = withComments(config.root(), "", options); //$NON-NLS-1$
		if (options.withEnvelope) {
			document = ConfigFactory.empty().root()
				.withValue("name", ConfigValueFactory.fromAnyRef(options.envelopeName)) //$NON-NLS-1$
				.withValue("version", ConfigValueFactory.fromAnyRef(ENVELOPE_VERSION)) //$NON-NLS-1$
				.withValue("type", ConfigValueFactory.fromAnyRef(options.envelopeType)) //$NON-NLS-1$
				.withValue("configuration", ConfigFactory.empty().root().withValue(configClassName, document)); //$NON-NLS-1$
		}
		if (!options.headerComment.isEmpty() && !options.headerComment.equals(RenderOptions.NO_HEADER)) {
			for (String line : options.headerComment.split("\n", -1)) { //$NON-NLS-1$
				writer.write("# " + line + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		writer.write(document.render(ConfigRenderOptions.defaults().setOriginComments(false).setComments(true).setJson(false).setFormatted(true)));
	}

	/**
	 * @return the object with each member commented from the schema at its path
	 */
	private ConfigObject withComments(ConfigObject object, String path, RenderOptions options) {
		ConfigObject result = object;
		for (Map.Entry<String, ConfigValue> entry : object.entrySet()) {
			String memberPath = (path.isEmpty() ? "" : path + ".") + ConfigUtil.joinPath(Collections.singletonList(entry.getKey())); //$NON-NLS-1$ //$NON-NLS-2$
			ConfigValue value = entry.getValue();
			if (value instanceof ConfigObject) {
				value = withComments((ConfigObject) value, memberPath, options);
			}
			Schema schema = navigator.getSchemaForPath(memberPath);
			List<String> comments = new ArrayList<>();
			if (options.propertyComments && schema != null) {
				ConfigValue description = schema.asConfigObject().get(JSONSchemaSpecification.METADATA_PROP_DESCRIPTION);
				if (description != null) {
					comments.add(" " + description.unwrapped()); //$NON-NLS-1$
				}
			}
			if (options.commentAllValues && !(value instanceof ConfigObject)) {
				comments.add(" " + ((schema != null && SampleGenerator.isDefault(schema.asConfigObject(), value)) //$NON-NLS-1$
					? SchemaMessageBundle.SAMPLE_GENERATE_DEFAULT_CONFIG_DESC : SchemaMessageBundle.SAMPLE_GENERATE_SAMPLE_CONFIG_DESC));
			}
			result = result.withValue(entry.getKey(), value.withOrigin(value.origin().withComments(comments)));
		}
		return result;
	}
}
