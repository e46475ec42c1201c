package com.syvirel.fwk.format.impl;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.ixdaro.fwk.IxdaRoParsingException.ParsingErrorType;
import com.selsaren.msg.IVariablePluginValue;

import java.lang.reflect.Array;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser of vectors, whose key is <code>type[size][delimiter]</code>, where the size and the
 * delimiter part are optional, e.g. <code>double[]</code> or <code>int[3][,]</code>. A vector
 * whose size is given must have that size.
 */
public class VectorParser extends AVectorParser<Object> implements IVariablePluginValue {

	/** Serial version UID */
	private static final long serialVersionUID = 6143347007429059637L;

	/** The name of the type of the elements, as in the keys */
	protected final String elementType;

	/** The class of the elements */
	protected final Class<?> elementClass;

	/** Parses an element */
	protected final transient Function<String, Object> elementParser;

	/** The expected size, or -1 */
	protected final int size;

	/**
	 * @param elementType The name of the type of the elements, as in the keys
	 * @param elementClass The class of the elements
	 * @param elementParser Parses an element
	 * @param size The expected size, or -1
	 * @param delimiter The delimiter of the elements
	 * @param key The key of the parser
	 */
	public VectorParser(String elementType, Class<?> elementClass, Function<String, Object> elementParser, int size, char delimiter, String key) {
		super(delimiter);
		this.elementType = elementType;
		this.elementClass = elementClass;
		this.elementParser = elementParser;
		this.size = size;
		this.key = key;
	}

	/** The key of the parser */
	protected final String key;

	@Override
	public Object key() {
		return key;
	}

	@Override
	public String description() {
		return "Parser of vectors of " + elementType;
	}

	@Override
	protected String getElementType() {
		return elementType;
	}

	/**
	 * @return A parser for the size and the delimiter of the key, if it is a vector key of the type
	 *         of the elements of this parser (ignoring case), else <code>null</code>
	 */
	@Override
	public IVariablePluginValue parseKey(String key) {
		if (key == null) {
			return null;
		}
		final Matcher match = Pattern.compile(Pattern.quote(elementType) + "\\[(\\d+)?](?:\\[(.+)])?", Pattern.CASE_INSENSITIVE).matcher(key);
		if (!match.matches()) {
			return null;
		}
		final int parsedSize = match.group(1) == null ? -1 : Integer.parseInt(match.group(1));
		final char parsedDelimiter = match.group(2) == null ? getDefaultDelimiter() : match.group(2).charAt(0);
		return new VectorParser(elementType, elementClass, elementParser, parsedSize, parsedDelimiter, key);
	}

	@Override
	protected Object createVector(int size) {
		return Array.newInstance(elementClass, size);
	}

	@Override
	protected void parseElement(Object vector, int index, CharSequence element) {
		Array.set(vector, index, elementParser.apply(element.toString()));
	}

	@Override
	public Object parse(CharSequence text) {
		final Object vector = super.parse(text);
		if (size >= 0 && Array.getLength(vector) != size) {
			throw new IxdaRoParsingException(ParsingErrorType.VECTOR_SIZE,
					"The vector " + text + " has " + Array.getLength(vector) + " elements instead of " + size, null,
					size, Array.getLength(vector));
		}
		return vector;
	}

}
