package com.syvirel.fwk.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.syvirel.fwk.ICustomProperty;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetExtendedPluginValue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Introspecting property: its expression is a path of simple properties separated by
 * {@value #SEPARATOR} (e.g. <code>Stream/Type</code>), each read on the value of the previous one:
 * an entry of a {@link Map}, a getter (<code>getType()</code>, <code>isType()</code> or
 * <code>type()</code>) or a public field. A <code>null</code> value along the path reads as
 * <code>null</code>.
 * <p>
 * This is the {@value #PLUGIN_KEY} {@link ICustomProperty}.
 */
@QuartetExtendedPluginValue(intf = ICustomProperty.class, key = Property.PLUGIN_KEY)
public class Property extends AProperty implements ICustomProperty {

	/** Serial version UID */
	private static final long serialVersionUID = 4203786440719637093L;

	/** Plugin key */
	public static final String PLUGIN_KEY = "DEFAULT";

	/** Separator of the simple properties of an expression */
	public static final String SEPARATOR = "/";

	/** The simple properties of the expression, from its root */
	protected final String[] path;

	/**
	 * Creates a property whose expression is its name.
	 *
	 * @param name The name of the property
	 */
	public Property(String name) {
		this(name, name);
	}

	/**
	 * @param name The name of the property
	 * @param expression The expression of the property
	 */
	public Property(String name, String expression) {
		super(name, expression);
		this.path = expression.split(SEPARATOR);
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	@Override
	public List<? extends IProperty> getPropertyChain() {
		if (path.length == 1) {
			return Collections.singletonList(this);
		}
		final List<IProperty> chain = new ArrayList<>(path.length);
		for (final String simpleProperty : path) {
			chain.add(new Property(simpleProperty));
		}
		return chain;
	}

	@Override
	public Object getValue(Object target) {
		Object value = target;
		for (int i = 0; i < path.length && value != null; ++i) {
			value = read(value, path[i]);
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setValue(Object target, Object value) {
		Object holder = target;
		for (int i = 0; i < path.length - 1; ++i) {
			holder = read(holder, path[i]);
			if (holder == null) {
				throw new IxdaRoRuntimeException("Cannot set the property {0} on {1}: {2} is null", expression, target, path[i]);
			}
		}
		final String last = path[path.length - 1];
		if (holder instanceof Map) {
			((Map<Object, Object>) holder).put(last, value);
			return;
		}
		try {
			for (final Method method : holder.getClass().getMethods()) {
				if (method.getParameterCount() == 1 && method.getName().equalsIgnoreCase("set" + last)
						&& (value == null || wrap(method.getParameterTypes()[0]).isInstance(value))) {
					method.invoke(holder, value);
					return;
				}
			}
			final Field field = findField(holder.getClass(), last);
			if (field == null || Modifier.isFinal(field.getModifiers())) {
				throw new IxdaRoRuntimeException("The property {0} cannot be set on {1}", last, holder.getClass().getName());
			}
			field.set(holder, value);
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new IxdaRoRuntimeException(e, "Cannot set the property {0} on {1}", expression, target);
		}
	}

	/**
	 * Reads a simple property on an object.
	 *
	 * @param target The object
	 * @param simpleProperty The simple property
	 * @return The value of the simple property
	 */
	protected static Object read(Object target, String simpleProperty) {
		if (target instanceof Map) {
			return ((Map<?, ?>) target).get(simpleProperty);
		}
		try {
			final Method getter = findGetter(target.getClass(), simpleProperty);
			if (getter != null) {
				return getter.invoke(target);
			}
			final Field field = findField(target.getClass(), simpleProperty);
			if (field != null) {
				return field.get(target);
			}
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new IxdaRoRuntimeException(e, "Cannot read the property {0} on {1}", simpleProperty, target);
		}
		throw new IxdaRoRuntimeException("No property {0} on {1}", simpleProperty, target.getClass().getName());
	}

	/**
	 * @return The public getter of a simple property, or <code>null</code>
	 */
	private static Method findGetter(Class<?> clazz, String simpleProperty) {
		for (final String name : new String[] { "get" + simpleProperty, "is" + simpleProperty, simpleProperty }) {
			for (final Method method : clazz.getMethods()) {
				if (method.getParameterCount() == 0 && method.getReturnType() != void.class && method.getName().equalsIgnoreCase(name)) {
					return method;
				}
			}
		}
		return null;
	}

	/**
	 * @return The public field of a simple property, or <code>null</code>
	 */
	private static Field findField(Class<?> clazz, String simpleProperty) {
		for (final Field field : clazz.getFields()) {
			if (field.getName().equalsIgnoreCase(simpleProperty) && !Modifier.isStatic(field.getModifiers())) {
				return field;
			}
		}
		return null;
	}

	/**
	 * @return The wrapper class of a primitive type, or the type itself
	 */
	private static Class<?> wrap(Class<?> type) {
		return type.isPrimitive() ? java.lang.invoke.MethodType.methodType(type).wrap().returnType() : type;
	}

	@Override
	public Property clone() {
		return this;
	}

}
