package com.syvirel.fwk.format.impl;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.format.IFormatter;

/**
 * Formats an object with its {@link Object#toString()}; <code>null</code> stays <code>null</code>.
 */
@QuartetExtendedPluginValue(intf = IFormatter.class, key = ToStringFormatter.TYPE)
public class ToStringFormatter implements IFormatter {

	/** Serial version UID */
	private static final long serialVersionUID = 1413585108402770632L;

	/** Type */
	public static final String TYPE = "TO_STRING";

	/** Shared instance */
	public static final ToStringFormatter INSTANCE = new ToStringFormatter();

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String format(Object object) {
		return object == null ? null : object.toString();
	}

}
