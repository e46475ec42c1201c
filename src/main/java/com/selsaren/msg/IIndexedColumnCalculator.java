package com.selsaren.msg;

/**
 * A column calculator reading its value at a position of the element being translated.
 *
 * @param <C> the type of the element being translated
 */
public interface IIndexedColumnCalculator<C> extends IColumnCalculator<C> {

	/**
	 * @return the position of the value in the element, negative when not set
	 */
	int getSourcePosition();

	/**
	 * @param sourcePosition the position of the value in the element
	 */
	void setSourcePosition(int sourcePosition);

}
