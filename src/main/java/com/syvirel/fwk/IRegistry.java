package com.syvirel.fwk;

import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IPlugin;

/**
 * The registry of the plugins, through which the engine creates its classes.
 */
public interface IRegistry {

	/**
	 * @param intf The interface of the plugin values
	 * @return The plugin of the interface, created empty if no plugin was registered for it
	 */
	public <T> IPlugin<T> getPlugin(Class<? super T> intf);

	/**
	 * @param intf The type created by the factories of the extended plugin
	 * @return The extended plugin of the type, or <code>null</code> if there is none
	 */
	public <T> IExtendedPlugin<T> getExtendedPlugin(Class<? super T> intf);

	/**
	 * Creates an instance of an interface. When the first argument is a key of the extended plugin
	 * of the interface, the factory of that key creates it with the other arguments; else the
	 * implementation of the interface is created with the public constructor that accepts the
	 * arguments.
	 *
	 * @param intf The interface
	 * @param args The arguments of the creation
	 * @return The new instance
	 */
	public <T> T create(Class<T> intf, Object... args);

}
