package com.syvirel.fwk;

/**
 * The definition of a property: its name, its expression and the plugin key of its implementation.
 */
public interface IPropertyInfo {

	/**
	 * @return The name of the property
	 */
	public String getName();

	/**
	 * @return The expression of the property, may be <code>null</code>
	 */
	public String getExpression();

	/**
	 * @return The plugin key of the {@link ICustomProperty} implementation, may be <code>null</code>
	 */
	public String getPluginKey();

}
