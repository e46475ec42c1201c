package com.syvirel.fwk.format.impl;

import com.ixdaro.fwk.IxdaRoParsingException;
import com.ixdaro.fwk.IxdaRoParsingException.ParsingErrorType;
import com.syvirel.fwk.format.IParser;
import com.syvirel.fwk.types.impl.PluginValue;

/**
 * Base of the parsers of vectors: the elements of the vector are separated by a delimiter, and
 * each is parsed by {@link #parseElement(CharSequence)}.
 *
 * @param <T> The type of the parsed vectors
 */
public abstract class AVectorParser<T> extends PluginValue implements IParser<T> {

	/** Serial version UID */
	private static final long serialVersionUID = 3911870627001478593L;

	/** The default delimiter of the elements */
	public static final char DEFAULT_DELIMITER = ';';

	/** The delimiter of the elements */
	protected final char delimiter;

	/**
	 * @param delimiter The delimiter of the elements
	 */
	protected AVectorParser(char delimiter) {
		this.delimiter = delimiter;
	}

	/**
	 * @return The default delimiter of the elements of a vector
	 */
	public static char getDefaultDelimiter() {
		return DEFAULT_DELIMITER;
	}

	/**
	 * @param size The number of elements
	 * @return A new vector
	 */
	protected abstract T createVector(int size);

	/**
	 * Parses an element and sets it in the vector.
	 *
	 * @param vector The vector
	 * @param index The index of the element
	 * @param element The text of the element
	 */
	protected abstract void parseElement(T vector, int index, CharSequence element);

	/**
	 * @return The name of the type of the elements, reported in parsing errors
	 */
	protected abstract String getElementType();

	@Override
	public T parse(CharSequence text) {
		if (text == null || text.length() == 0) {
			return createVector(0);
		}
		int size = 1;
		for (int i = 0; i < text.length(); ++i) {
			if (text.charAt(i) == delimiter) {
				++size;
			}
		}
		final T vector = createVector(size);
		int start = 0;
		for (int index = 0; index < size; ++index) {
			int end = start;
			while (end < text.length() && text.charAt(end) != delimiter) {
				++end;
			}
			final CharSequence element = text.subSequence(start, end);
			try {
				parseElement(vector, index, element.toString().trim());
			} catch (RuntimeException e) {
				throw new IxdaRoParsingException(ParsingErrorType.VECTOR_FORMAT,
						"Cannot parse the element " + index + " of the vector " + text + " as " + getElementType(), e,
						getElementType(), index, element.toString());
			}
			start = end + 1;
		}
		return vector;
	}

}
