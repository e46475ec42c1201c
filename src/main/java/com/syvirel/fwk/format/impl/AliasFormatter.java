package com.syvirel.fwk.format.impl;

import com.syvirel.fwk.format.IFormatter;

import java.util.Map;

/**
 * Formats an object into its alias, found in a dictionary under the text of the object; an object
 * without alias is formatted with its {@link Object#toString()}.
 */
public class AliasFormatter implements IFormatter {

	/** Serial version UID */
	private static final long serialVersionUID = 8866612651612391934L;

	/** Type */
	public static final String TYPE = "ALIAS";

	/** The aliases, by text */
	protected final Map<String, String> aliases;

	/**
	 * @param aliases The aliases, by text
	 */
	public AliasFormatter(Map<String, String> aliases) {
		this.aliases = aliases;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String format(Object object) {
		if (object == null) {
			return null;
		}
		final String text = object.toString();
		final String alias = aliases.get(text);
		return alias == null ? text : alias;
	}

}
