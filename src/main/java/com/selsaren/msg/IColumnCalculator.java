package com.selsaren.msg;

/**
 * Computes the value of a column of a tuple from the element being translated.
 *
 * @param <C> the type of the context: the element being translated
 */
public interface IColumnCalculator<C> {

	/**
	 * @return the name of the computed column
	 */
	String getColumnName();

	/**
	 * @param context the context of the computation
	 * @return the value of the column
	 */
	Object compute(IColumnCalculationContext<C> context);

	/**
	 * The context of the computation of the columns of a tuple.
	 *
	 * @param <C> the type of the element being translated
	 */
	interface IColumnCalculationContext<C> {

		/**
		 * @return the element being translated
		 */
		C getContext();

		/**
		 * @param columnIndex the index of a column
		 * @return the value of the column, computed before the one being computed
		 */
		Object getValue(int columnIndex);

	}

}
