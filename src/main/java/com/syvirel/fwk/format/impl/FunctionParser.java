package com.syvirel.fwk.format.impl;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.ixdaro.fwk.IxdaRoParsingException.ParsingErrorType;
import com.syvirel.fwk.format.IParser;
import com.syvirel.fwk.types.impl.PluginValue;

import java.util.function.Function;

/**
 * Parser of a scalar type: the trimmed text is parsed by a function; an empty text is parsed as
 * <code>null</code>.
 *
 * @param <T> The type of the parsed objects
 */
public class FunctionParser<T> extends PluginValue implements IParser<T> {

	/** Serial version UID */
	private static final long serialVersionUID = -1916216829646301585L;

	/** The function that parses the text */
	protected final transient Function<String, T> function;

	/**
	 * @param key The plugin key, which is also the name of the parsed type
	 * @param function The function that parses the text
	 */
	public FunctionParser(String key, Function<String, T> function) {
		super(key);
		this.function = function;
	}

	@Override
	public Object key() {
		return name;
	}

	@Override
	public String description() {
		return "Parser of " + name;
	}

	@Override
	public T parse(CharSequence text) {
		if (text == null) {
			return null;
		}
		final String trimmed = text.toString().trim();
		if (trimmed.isEmpty()) {
			return null;
		}
		try {
			return function.apply(trimmed);
		} catch (RuntimeException e) {
			throw new IxdaRoParsingException(ParsingErrorType.FORMAT, "Cannot parse " + text + " as " + name, e, name);
		}
	}

}
