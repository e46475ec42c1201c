package com.selsaren.msg;

import java.util.Map;

/**
 * Translates the elements of messages into another form, computing its columns with column calculators.
 *
 * @param <I> the type of the translated elements
 * @param <O> the type of the translation
 * @param <C> the type of the context of the column calculators
 */
public interface ITranslator<I, O, C> {

	/**
	 * @param input an element
	 * @return its translation, null to drop the element
	 */
	O translate(I input);

	/**
	 * @return the index of each column of the translation, by name
	 */
	Map<String, Integer> getColumnIndexes();

}
