package com.syvirel.fwk.types.impl;

import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.fwk.types.ITransfer;

/**
 * An extended plugin that supports variable keys of the form <code>TYPE[parameter]</code>: such a
 * key resolves to the factory registered under <code>TYPE</code>, whose instances are created with
 * the parameter added after the creation arguments.
 *
 * @param <V> The type created by the factories
 */
public class VariableExtendedPlugin<V> extends ExtendedPlugin<V> {

	/** UID */
	private static final long serialVersionUID = -7733064577452211843L;

	/**
	 * Constructor
	 */
	public VariableExtendedPlugin() {
		super();
	}

	/**
	 * Creates a variable plugin key.
	 *
	 * @param pluginType The key of the base factory
	 * @param parameter The parameter of the key
	 * @return The variable key, <code>pluginType[parameter]</code>
	 */
	public static String createVariablePluginKey(String pluginType, Object parameter) {
		return pluginType + "[" + parameter + "]";
	}

	/**
	 * Finds the factory of a key, parsing a variable key when no factory is registered under it.
	 * The factory of a variable key is registered under that key.
	 */
	@Override
	public <U extends IFactoryValue<V>> U valueOf(Object key) {
		U value = super.valueOf(key);
		if (value != null || key == null) {
			return value;
		}
		final String strKey = key.toString();
		final int open = strKey.indexOf('[');
		if (open < 1 || !strKey.endsWith("]")) {
			return null;
		}
		final IFactoryValue<V> base = super.valueOf(strKey.substring(0, open));
		if (base == null) {
			return null;
		}
		final IFactoryValue<V> variable = new VariableFactoryValue<>(strKey, base, strKey.substring(open + 1, strKey.length() - 1));
		final U previous = add(variable);
		return previous != null ? previous : super.valueOf(strKey);
	}

	/**
	 * Factory of a variable key: delegates to the base factory with the parameter as last argument.
	 *
	 * @param <V> The type created by the factory
	 */
	protected static class VariableFactoryValue<V> extends PluginValue implements IFactoryValue<V> {

		/** UID */
		private static final long serialVersionUID = -2357196744155187037L;

		/** The variable key */
		protected final String key;

		/** The factory of the base key */
		protected final IFactoryValue<V> base;

		/** The parameter of the key */
		protected final String parameter;

		/**
		 * Constructor
		 *
		 * @param key The variable key
		 * @param base The factory of the base key
		 * @param parameter The parameter of the key
		 */
		protected VariableFactoryValue(String key, IFactoryValue<V> base, String parameter) {
			this.key = key;
			this.base = base;
			this.parameter = parameter;
		}

		@Override
		public String key() {
			return key;
		}

		@Override
		public String description() {
			return base.description() + " [" + parameter + "]";
		}

		@Override
		public V create(Object... args) {
			final Object[] arguments = args == null ? new Object[1] : java.util.Arrays.copyOf(args, args.length + 1);
			arguments[arguments.length - 1] = parameter;
			return base.create(arguments);
		}

		@Override
		public long getInstantiationCount() {
			return base.getInstantiationCount();
		}

		@Override
		public Class<? extends V> getImplementationClass() {
			return base.getImplementationClass();
		}

		@Override
		public ITransfer getStateTransfer() {
			return base.getStateTransfer();
		}
	}

}
