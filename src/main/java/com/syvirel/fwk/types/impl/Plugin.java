package com.syvirel.fwk.types.impl;

import com.syvirel.fwk.types.IPlugin;
import com.syvirel.fwk.types.IPluginValue;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Generic plugin: holds plugin values under their keys.
 *
 * @param <T> The type of the values
 */
public class Plugin<T extends IPluginValue> implements IPlugin<T>, Serializable {

	/** UID */
	private static final long serialVersionUID = -2101474779566632599L;

	/** The interface of the plugin values, <code>null</code> until resolved */
	protected Class<?> intf;

	/** The values, by key */
	protected final Map<Object, T> values = new ConcurrentHashMap<>();

	/**
	 * Constructor: the interface of the values is read from the type argument of the subclass.
	 */
	public Plugin() {
		this.intf = null;
	}

	/**
	 * Constructor
	 *
	 * @param intf Interface of the plugin type
	 */
	public Plugin(Class<T> intf) {
		this.intf = intf;
	}

	/**
	 * @return The interface of the values of this plugin, or <code>null</code> if it cannot be resolved
	 */
	public Class<?> getInterface() {
		if (intf == null) {
			intf = resolveTypeArgument(getClass(), Plugin.class);
		}
		return intf;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <U extends T> U valueOf(Object key) {
		return key == null ? null : (U) values.get(key);
	}

	@Override
	public boolean isValid(Object key) {
		return valueOf(key) != null;
	}

	@Override
	public Set<Object> keys() {
		return Collections.unmodifiableSet(values.keySet());
	}

	@Override
	public Collection<T> values() {
		return Collections.unmodifiableCollection(values.values());
	}

	@SuppressWarnings("unchecked")
	@Override
	public <U extends T> U add(T value) {
		return (U) values.put(value.key(), value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <U extends T> U remove(T value) {
		return (U) values.remove(value.key());
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " (" + getInterface() + ", keys=" + values.keySet() + ")";
	}

	/**
	 * Resolves the class given to the first type parameter of a generic super class.
	 *
	 * @param clazz A class
	 * @param generic A generic super class of <code>clazz</code>
	 * @return The raw class given as first type argument of <code>generic</code>, or <code>null</code> if it is not a class
	 */
	static Class<?> resolveTypeArgument(Class<?> clazz, Class<?> generic) {
		final Map<TypeVariable<?>, Type> bindings = new HashMap<>();
		Class<?> current = clazz;
		while (current != null && current != generic) {
			final Type superType = current.getGenericSuperclass();
			current = current.getSuperclass();
			if (superType instanceof ParameterizedType && current != null) {
				final Type[] args = ((ParameterizedType) superType).getActualTypeArguments();
				final TypeVariable<?>[] params = current.getTypeParameters();
				for (int i = 0; i < params.length && i < args.length; ++i) {
					final Type arg = args[i];
					bindings.put(params[i], arg instanceof TypeVariable ? bindings.get(arg) : arg);
				}
			}
		}
		if (current == null || generic.getTypeParameters().length == 0) {
			return null;
		}
		Type argument = bindings.get(generic.getTypeParameters()[0]);
		if (argument instanceof ParameterizedType) {
			argument = ((ParameterizedType) argument).getRawType();
		}
		return argument instanceof Class ? (Class<?>) argument : null;
	}

}
