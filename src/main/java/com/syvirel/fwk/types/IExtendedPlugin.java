package com.syvirel.fwk.types;

/**
 * Plugin that depends on a base plugin
 * 
 */
public interface IExtendedPlugin<V> extends IPlugin< IFactoryValue<V> > {
	
	/**
	 * Add a new factory to the plugin
	 * The factory will be used to create type instances corresponging 
	 * to argument key and could be retrieved with plugin method {@link #valueOf(Object)}. 
	 * 
	 * @param key Factory unique key
	 * @param name Factory / type name
	 * @param typeClass Class of the type instantiated by teh factory
	 * 
	 */
	public <T extends V> void add(String key, String name, Class<T> typeClass);

}
