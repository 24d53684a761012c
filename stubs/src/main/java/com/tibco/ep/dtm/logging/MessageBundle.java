/*
 * Stand-in: a small working replacement for the logging library's MessageBundle, which this
 * project uses but does not contain. Only the members that the project calls are here.
 */
package com.tibco.ep.dtm.logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Base class of the message bundles: each public static non-final String field of a subclass
 * holds one message, read from the properties resource named after the subclass.
 */
public class MessageBundle {

	/**
	 * Constructor, for subclasses.
	 */
	public MessageBundle() {
	}

	/**
	 * Fills every public static non-final String field of a bundle class from the resource
	 * {@code <SimpleName>.properties} in the class's package (UTF-8). A field whose key the
	 * resource lacks gets its own name, so that no field is left null.
	 *
	 * @param bundleClass The bundle class to fill.
	 */
	public static void initializeMessages(Class<?> bundleClass) {
		Properties messages = new Properties();
		try (InputStream is = bundleClass.getResourceAsStream(bundleClass.getSimpleName() + ".properties")) {
			if (is != null) {
				messages.load(new InputStreamReader(is, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			// the fields fall back to their names below
		}
		for (Field field : bundleClass.getDeclaredFields()) {
			int mod = field.getModifiers();
			if (field.getType() != String.class || !Modifier.isPublic(mod) || !Modifier.isStatic(mod)
					|| Modifier.isFinal(mod)) {
				continue;
			}
			try {
				field.set(null, messages.getProperty(field.getName(), field.getName()));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
