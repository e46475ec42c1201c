package com.syvirel.biz.pivot.context.impl;

import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IExtendedPlugin;
import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Describes the values a context value property accepts.
 */
public final class ContextValueTranslatorUtil {

	private ContextValueTranslatorUtil() {
	}

	/**
	 * @param pluginInterface the interface of an extended plugin
	 * @return the sorted keys of the plugin values, comma separated, or an empty text if the plugin
	 *         does not exist
	 */
	public static String computeExtendedPluginValueKeys(final Class<?> pluginInterface) {
		final IExtendedPlugin<?> plugin = Registry.getExtendedPlugin(pluginInterface);
		if (plugin == null || plugin.keys() == null) {
			return "";
		}
		final Collection<?> keys = plugin.keys();
		return keys.stream().map(String::valueOf).sorted().collect(Collectors.joining(","));
	}

	/**
	 * @param enumClass an enum
	 * @return the names of its constants, in declaration order, comma separated
	 */
	public static String computeEnumKeys(final Class<? extends Enum<?>> enumClass) {
		return Arrays.stream(enumClass.getEnumConstants()).map(Enum::name).collect(Collectors.joining(","));
	}

}
