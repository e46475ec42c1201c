package com.ixdaro.desc.build;

/**
 * Adds a property to the described component, used for setting particular plugin options, see {@link IPlugin}.
 *
 * @param <BuilderT> the type of the builder after adding the property
 */
public interface ICanHaveProperty<BuilderT> {

	/**
	 * Adds a property to the described component.
	 *
	 * @param key   the property key as expected by the specified plugin
	 * @param value the property value as expected by the specified plugin
	 * @return the current builder with the new property
	 */
	BuilderT withProperty(String key, String value);
}
