package com.syvirel.fwk.types.impl;

import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IFactoryValue;

/**
 * Generic extended plugin: holds, under their keys, the factories of the implementations of a type.
 *
 * @param <V> The type created by the factories
 */
public class ExtendedPlugin<V> extends Plugin<IFactoryValue<V>> implements IExtendedPlugin<V> {

	/** UID */
	private static final long serialVersionUID = 5390386006467787225L;

	/**
	 * Constructor: the type is read from the type argument of the subclass.
	 */
	public ExtendedPlugin() {
		super();
	}

	/**
	 * Constructor
	 *
	 * @param intf The type created by the factories
	 */
	public ExtendedPlugin(Class<?> intf) {
		super();
		this.intf = intf;
	}

	@Override
	public Class<?> getInterface() {
		if (intf == null) {
			intf = resolveTypeArgument(getClass(), ExtendedPlugin.class);
		}
		return intf;
	}

	@Override
	public <T extends V> void add(String key, String name, Class<T> typeClass) {
		add(new FactoryValue<V>(key, name, typeClass));
	}

}
