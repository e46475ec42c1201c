package com.syvirel.fwk.monitoring.jmx.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.jmx.JmxChildren;
import com.selsaren.jmx.JmxOperation;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

/**
 * Base of the dynamic MBeans that expose a JavaBean: its getters annotated with {@link JmxAttribute}
 * are the attributes of the MBean, its methods annotated with {@link JmxOperation} its operations.
 * Attributes and operations that the bean does not declare are handed to
 * {@link #doGetAttribute(String)} and {@link #doInvoke(String, Object[], String[])}.
 * <p>
 * The MBean is registered in the platform MBean server under the domain of its root, with the names
 * of its ancestors as keys. The children that the JavaBean's method annotated with {@link JmxChildren}
 * returns, or the entries of a JavaBean that is a map, are registered and unregistered with it, each
 * as a {@link BasicMBean} under its name.
 *
 * @param <TypeT> The type of the exposed JavaBean
 */
public abstract class ADynamicMonitoring<TypeT> implements DynamicMBean {

	/** The name of the MBean */
	protected final String name;

	/** The description of the MBean */
	protected final String description;

	/** The parent MBean, or <code>null</code> for a root */
	protected final ADynamicMonitoring<?> parent;

	/** The exposed JavaBean */
	protected final TypeT underlying;

	/** The name under which the MBean is registered, or <code>null</code> */
	protected ObjectName objectName;

	/** The registered MBeans of the children of the JavaBean */
	private final List<ADynamicMonitoring<?>> children = new ArrayList<>();

	/**
	 * @param name The name of the MBean
	 * @param description The description of the MBean
	 * @param parent The parent MBean, or <code>null</code> for a root
	 * @param underlying The exposed JavaBean
	 */
	protected ADynamicMonitoring(String name, String description, ADynamicMonitoring<?> parent, TypeT underlying) {
		this.name = name;
		this.description = description;
		this.parent = parent;
		this.underlying = underlying;
	}

	/**
	 * @return The name of the MBean
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return The exposed JavaBean
	 */
	public TypeT getUnderlying() {
		return underlying;
	}

	/**
	 * @return The object name of the MBean: the domain of the root, with one key per level
	 */
	public ObjectName getObjectName() {
		final List<String> names = new ArrayList<>();
		for (ADynamicMonitoring<?> current = this; current != null; current = current.parent) {
			names.add(0, current.name);
		}
		final StringBuilder sb = new StringBuilder(ObjectName.quote(names.get(0))).append(':');
		if (names.size() == 1) {
			sb.append("type=root");
		}
		for (int i = 1; i < names.size(); ++i) {
			sb.append(i > 1 ? "," : "").append("level").append(i).append('=').append(ObjectName.quote(names.get(i)));
		}
		try {
			return new ObjectName(sb.toString());
		} catch (JMException e) {
			throw new IxdaRoRuntimeException(e, "Invalid MBean name {0}", sb);
		}
	}

	/**
	 * Registers the MBean in the platform MBean server.
	 */
	public synchronized void register() {
		if (objectName == null) {
			final ObjectName candidate = getObjectName();
			try {
				ManagementFactory.getPlatformMBeanServer().registerMBean(this, candidate);
				objectName = candidate;
			} catch (JMException e) {
				throw new IxdaRoRuntimeException(e, "Cannot register the MBean {0}", candidate);
			}
			for (final Map.Entry<?, ?> child : getChildren().entrySet()) {
				final ADynamicMonitoring<?> childMBean = new BasicMBean<>(String.valueOf(child.getKey()), this, child.getValue());
				childMBean.register();
				children.add(childMBean);
			}
		}
	}

	/**
	 * @return The children of the JavaBean by name: the entries of a map, or what its method annotated
	 *         with {@link JmxChildren} returns
	 */
	private Map<?, ?> getChildren() {
		if (underlying instanceof Map) {
			return (Map<?, ?>) underlying;
		}
		if (underlying != null) {
			for (final Method method : underlying.getClass().getMethods()) {
				if (method.getAnnotation(JmxChildren.class) != null && method.getParameterCount() == 0) {
					try {
						return (Map<?, ?>) method.invoke(underlying);
					} catch (InvocationTargetException | IllegalAccessException e) {
						throw new IxdaRoRuntimeException(e, "Cannot read the children of the MBean {0}", name);
					}
				}
			}
		}
		return Collections.emptyMap();
	}

	/**
	 * Unregisters the MBean and the MBeans of its children from the platform MBean server, if it is
	 * registered.
	 */
	public synchronized void unregister() {
		unregisterWithChildren();
	}

	/**
	 * Unregisters the MBeans of the children, then this one. The JavaBeans of the children belong to
	 * this one's, so the work that a subclass adds to {@link #unregister()} is not done for them.
	 */
	private synchronized void unregisterWithChildren() {
		for (final ADynamicMonitoring<?> child : children) {
			child.unregisterWithChildren();
		}
		children.clear();
		if (objectName != null) {
			final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			try {
				if (server.isRegistered(objectName)) {
					server.unregisterMBean(objectName);
				}
			} catch (JMException e) {
				throw new IxdaRoRuntimeException(e, "Cannot unregister the MBean {0}", objectName);
			} finally {
				objectName = null;
			}
		}
	}

	/**
	 * @param attribute The name of an attribute that the JavaBean does not declare
	 * @return Its value, or <code>null</code> if it is unknown
	 */
	protected abstract Object doGetAttribute(String attribute);

	/**
	 * Invokes an operation that the JavaBean does not declare, or that returns nothing.
	 *
	 * @param actionName The name of the operation
	 * @param params The parameters
	 * @param signature The types of the parameters
	 * @return The result of the operation
	 * @throws MBeanException if the operation fails
	 * @throws ReflectionException if the operation cannot be invoked
	 */
	protected abstract Object doInvoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException;

	/**
	 * @return The name of the attribute that an annotated getter exposes, or <code>null</code>
	 */
	private static String attributeName(Method method) {
		if (method.getAnnotation(JmxAttribute.class) == null || method.getParameterCount() != 0) {
			return null;
		}
		final String methodName = method.getName();
		if (methodName.startsWith("get") && methodName.length() > 3) {
			return methodName.substring(3);
		} else if (methodName.startsWith("is") && methodName.length() > 2) {
			return methodName.substring(2);
		}
		return methodName;
	}

	/**
	 * @return The name of the operation that an annotated method exposes, or <code>null</code>
	 */
	private static String operationName(Method method) {
		final JmxOperation operation = method.getAnnotation(JmxOperation.class);
		if (operation == null) {
			return null;
		}
		return operation.name() == null || operation.name().isEmpty() ? method.getName() : operation.name();
	}

	@Override
	public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
		if (underlying != null) {
			for (final Method method : underlying.getClass().getMethods()) {
				if (attribute.equals(attributeName(method))) {
					try {
						return method.invoke(underlying);
					} catch (InvocationTargetException e) {
						throw new MBeanException(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
					} catch (IllegalAccessException e) {
						throw new ReflectionException(e);
					}
				}
			}
		}
		final Object value = doGetAttribute(attribute);
		if (value == null) {
			throw new AttributeNotFoundException(attribute);
		}
		return value;
	}

	@Override
	public AttributeList getAttributes(String[] attributes) {
		final AttributeList list = new AttributeList();
		for (final String attribute : attributes) {
			try {
				list.add(new Attribute(attribute, getAttribute(attribute)));
			} catch (JMException e) {
				// An attribute that cannot be read is left out of the list
			}
		}
		return list;
	}

	/**
	 * The attributes are read-only.
	 */
	@Override
	public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
		throw new AttributeNotFoundException("The attribute " + attribute.getName() + " is read-only");
	}

	/**
	 * The attributes are read-only: none is set.
	 */
	@Override
	public AttributeList setAttributes(AttributeList attributes) {
		return new AttributeList();
	}

	@Override
	public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		final Object[] arguments = params == null ? new Object[0] : params;
		if (underlying != null) {
			for (final Method method : underlying.getClass().getMethods()) {
				if (actionName.equals(operationName(method)) && method.getParameterCount() == arguments.length) {
					try {
						final Object result = method.invoke(underlying, arguments);
						return method.getReturnType() == void.class ? doInvoke(actionName, params, signature) : result;
					} catch (InvocationTargetException e) {
						throw new MBeanException(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
					} catch (IllegalAccessException | IllegalArgumentException e) {
						throw new ReflectionException(e);
					}
				}
			}
		}
		return doInvoke(actionName, params, signature);
	}

	@Override
	public MBeanInfo getMBeanInfo() {
		final List<MBeanAttributeInfo> attributes = new ArrayList<>();
		final List<MBeanOperationInfo> operations = new ArrayList<>();
		if (underlying != null) {
			for (final Method method : underlying.getClass().getMethods()) {
				final String attribute = attributeName(method);
				if (attribute != null) {
					attributes.add(new MBeanAttributeInfo(attribute, method.getReturnType().getName(),
							method.getAnnotation(JmxAttribute.class).desc(), true, false, method.getName().startsWith("is")));
				}
				final String operation = operationName(method);
				if (operation != null) {
					final Class<?>[] types = method.getParameterTypes();
					final MBeanParameterInfo[] parameters = new MBeanParameterInfo[types.length];
					for (int i = 0; i < types.length; ++i) {
						parameters[i] = new MBeanParameterInfo("p" + i, types[i].getName(), "");
					}
					operations.add(new MBeanOperationInfo(operation, method.getAnnotation(JmxOperation.class).desc(), parameters,
							method.getReturnType().getName(), MBeanOperationInfo.ACTION));
				}
			}
		}
		return new MBeanInfo(getClass().getName(), description, attributes.toArray(new MBeanAttributeInfo[0]), null,
				operations.toArray(new MBeanOperationInfo[0]), null);
	}

}
