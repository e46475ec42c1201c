package com.syvirel.fwk.types.impl;

import com.syvirel.fwk.types.ITransfer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Compiles the {@link ITransfer state transfer} of a class: the contexts that the class is set to
 * receive are its public methods <code>set&lt;ContextKey&gt;</code> with a single parameter.
 */
public class TransferCompiler {

	/**
	 * Private constructor
	 */
	private TransferCompiler() {
	}

	/**
	 * Compiles the state transfer of a class.
	 *
	 * @param clazz The class whose instances receive the contexts
	 * @return The state transfer of the class
	 */
	public static ITransfer compile(Class<?> clazz) {
		final Map<String, Method> setters = new LinkedHashMap<>();
		for (final Method method : clazz.getMethods()) {
			if (method.getParameterCount() == 1 && method.getName().length() > 3 && method.getName().startsWith("set")
					&& !Modifier.isStatic(method.getModifiers())) {
				setters.putIfAbsent(method.getName().substring(3), method);
			}
		}
		return new Transfer(setters);
	}

	/**
	 * The state transfer of a class: holds the injected contexts and sets them on the objects.
	 */
	static class Transfer implements ITransfer {

		/** The setters of the contexts, by context key */
		protected final Map<String, Method> setters;

		/** The injected context values, by context key */
		protected final Map<String, Object> contexts = new ConcurrentHashMap<>();

		/**
		 * @param setters The setters of the contexts, by context key
		 */
		Transfer(Map<String, Method> setters) {
			this.setters = setters;
		}

		@Override
		public void transfer(Object object) {
			for (final Map.Entry<String, Object> context : contexts.entrySet()) {
				final Method setter = setters.get(context.getKey());
				if (setter.getDeclaringClass().isInstance(object)) {
					try {
						setter.invoke(object, context.getValue());
					} catch (IllegalAccessException | InvocationTargetException e) {
						throw new IllegalStateException("Cannot transfer the context " + context.getKey() + " to " + object, e);
					}
				}
			}
		}

		@Override
		public boolean isActivated(String contextKey) {
			return setters.containsKey(contextKey);
		}

		@Override
		public <T> void inject(String contextKey, T contextValue) {
			final Method setter = setters.get(contextKey);
			if (setter != null && (contextValue == null || setter.getParameterTypes()[0].isInstance(contextValue))) {
				if (contextValue == null) {
					contexts.remove(contextKey);
				} else {
					contexts.put(contextKey, contextValue);
				}
			}
		}

		@Override
		public <T> void inject(T contextValue) {
			if (contextValue == null) {
				return;
			}
			for (final Map.Entry<String, Method> setter : setters.entrySet()) {
				if (setter.getValue().getParameterTypes()[0].isInstance(contextValue)) {
					contexts.put(setter.getKey(), contextValue);
				}
			}
		}
	}

}
