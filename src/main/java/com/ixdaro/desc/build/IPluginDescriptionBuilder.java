package com.ixdaro.desc.build;

import java.util.Properties;

/**
 * Builder class for a plugin description.
 */
public interface IPluginDescriptionBuilder<RT> {


	/**
	 * Start building a plugin with the specified key.
	 */
	PluginDescriptionBuilderWithKey<RT> withKey(final String key);

	/**
	 * Intermediary builder of a PluginDescription with a key set.
	 */
	interface PluginDescriptionBuilderWithKey<RT> {

		/**
		 * Build the plugin description without any property.
		 *
		 * @return the description of the plugin.
		 */
		RT withNoProperty();

		/**
		 * Build the plugin description with multiple properties contained in given {@link Properties}.
		 *
		 * @return the description of the plugin.
		 * @see PluginDescription#getProperties().
		 */
		RT withProperties(final Properties properties);

		/**
		 * Build the plugin description with a set of properties specified by a String array of alternating keys
		 * and values.
		 *
		 * @return the description of the plugin.
		 * @see PluginDescription#getProperties().
		 */
		default RT withProperties(final String... properties) {
			// This is checked only when assertions are enabled. Otherwise a null array fails below
			// with NullPointerException, and an odd length fails with
			// ArrayIndexOutOfBoundsException when the last key has no value.
			assert properties != null && properties.length % 2 == 0;
			final Properties props = new Properties();
			for (int i = 0, len = properties.length; i < len; ) {
				// Arguments are evaluated left to right, so the first i++ reads the key and the
				// second reads its value, stepping by two. For example, ("a", "1", "b", "2") gives
				// a=1 and b=2. A repeated key keeps its last value, and a null key or value throws
				// NullPointerException.
				props.setProperty(properties[i++], properties[i++]);
			}

			return withProperties(props);
		}

		/**
		 * Build the plugin description with one property.
		 * This method may be called multiple times to add several consecutive properties.
		 *
		 * @return the description of the plugin.
		 * @see PluginDescription#getProperties().
		 */
		PluginDescriptionBuilderWithProperty<RT> withProperty(final String key, final Object value);
	}

	/**
	 * Intermediary builder of a PluginDescription that allows to continue to add several Properties.
	 */
	interface PluginDescriptionBuilderWithProperty<RT> {

		/**
		 * Add another property to the plugin.
		 */
		PluginDescriptionBuilderWithProperty<RT> withProperty(final String key, final Object value);

		/**
		 * Get back to the previous builder {@link PluginDescriptionBuilderWithKey}.
		 */
		RT end();

	}

}
