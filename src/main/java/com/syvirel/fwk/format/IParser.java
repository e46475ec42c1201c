package com.syvirel.fwk.format;

import com.syvirel.fwk.types.IPluginValue;

/**
 * Parses text into objects.
 *
 * @param <T> The type of the parsed objects
 */
public interface IParser<T> extends IPluginValue {

	/**
	 * @param text The text to parse
	 * @return The parsed object
	 * @throws com.ixdaro.fwk.IxdaRoParsingException if the text cannot be parsed
	 */
	public T parse(CharSequence text);

}
