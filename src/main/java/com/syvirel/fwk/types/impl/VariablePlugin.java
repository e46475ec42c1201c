package com.syvirel.fwk.types.impl;

import com.selsaren.msg.IVariablePluginValue;
import com.syvirel.fwk.types.IPluginValue;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plugin that wraps a {@link Plugin} and supports variable keys based on {@link IVariablePluginValue}s filtering.
 * 
 * 
 */
public class VariablePlugin<T extends IPluginValue> extends Plugin<T> {

	protected final List<IVariablePluginValue> variablePlugins = new CopyOnWriteArrayList<IVariablePluginValue>();

	/**
	 * Constructor
	 */
	public VariablePlugin() {
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param intf
	 *            Interface of the plugin type
	 */
	public VariablePlugin(Class<T> intf) {
		super(intf);
	}

	/**
	 * Adds Plugins to the original Plugin and keeps track of variable values it manages
	 * 
	 * @see com.syvirel.fwk.types.impl.Plugin#add(com.syvirel.fwk.types.IPluginValue)
	 */
	@Override
	public <U extends T> U add(T type) {
		// Keeps variablePlugins in step with the plugin. A variable value replaced under the same
		// key is dropped before the new one is tracked.
		U previous = super.add(type);
		if (previous instanceof IVariablePluginValue) {
			variablePlugins.remove(previous);
		}
		if (type instanceof IVariablePluginValue) {
			variablePlugins.add((IVariablePluginValue) type);
		}
		return previous;
	}

	/**
	 * Removes the specified plugin
	 * 
	 * @see com.syvirel.fwk.types.impl.Plugin#remove(com.syvirel.fwk.types.IPluginValue)
	 */
	@Override
	public <U extends T> U remove(T type) {
		if (type instanceof IVariablePluginValue) {
			variablePlugins.remove(type);
		}
		return super.remove(type);
	}

	/**
	 * Parses the key and finds any plugin that corresponds.
	 * 
	 * @see com.syvirel.fwk.types.impl.Plugin#valueOf(java.lang.Object)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <U extends T> U valueOf(Object key) {
		U type = super.valueOf(key);
		if (null != type) {
			return type;
		} else {
			final String strKey = key.toString();
			// The fixed English locale keeps the lowercased key independent of the default locale,
			// whose case rules can differ.
			final String keyToLower = strKey.toLowerCase(Locale.ENGLISH);

			if (!strKey.equals(keyToLower)) { // if lower case already tested, don't repeat & test
				type = super.valueOf(keyToLower);
			}
			if (type == null) {
				// Variable values are tried in list order and the first non-null parse wins. A
				// parser that throws is skipped like one that returns null.
				for (final IVariablePluginValue variablePlugin : variablePlugins) {
					try {
						type = (U) variablePlugin.parseKey(strKey);
					} catch (final Exception e) {
						// ignored, try the next variable plugin
					} finally {
						// The parsed value is registered so the next lookup of this key hits
						// super.valueOf directly. If a value already sat under that key, that
						// existing value is returned instead.
						if (type != null) {
							final U previous = add((T) type);
							if (previous != null) {
								type = previous;
							}
							return type;
						}
					}
				}
			}
			return type;
		}
	}
}
