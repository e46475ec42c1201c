package com.selsaren.msg.impl;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.ITranslator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Translates an element into a tuple, each column being computed by its column calculator, in order:
 * a calculator can read the columns computed before its own.
 *
 * @param <C> the type of the translated elements
 */
public abstract class ATuplizer<C> implements ITranslator<C, Object[], C> {

	/** The calculators of the columns, in the order of the columns */
	protected List<IColumnCalculator<C>> columnCalculators = Collections.emptyList();

	/** The index of each column, by name */
	protected Map<String, Integer> columnIndexes = Collections.emptyMap();

	/**
	 * @param columnCalculators the calculators of the columns, in the order of the columns
	 */
	public void setColumnCalculators(final List<IColumnCalculator<C>> columnCalculators) {
		final Map<String, Integer> indexes = new LinkedHashMap<>();
		for (int i = 0; i < columnCalculators.size(); i++) {
			indexes.put(columnCalculators.get(i).getColumnName(), i);
		}
		this.columnCalculators = new ArrayList<>(columnCalculators);
		this.columnIndexes = Collections.unmodifiableMap(indexes);
	}

	@Override
	public Map<String, Integer> getColumnIndexes() {
		return this.columnIndexes;
	}

	@Override
	public Object[] translate(final C input) {
		final Object[] tuple = new Object[this.columnCalculators.size()];
		final IColumnCalculator.IColumnCalculationContext<C> context = new IColumnCalculator.IColumnCalculationContext<>() {
			@Override
			public C getContext() {
				return input;
			}

			@Override
			public Object getValue(final int columnIndex) {
				return tuple[columnIndex];
			}
		};
		for (int i = 0; i < tuple.length; i++) {
			tuple[i] = this.columnCalculators.get(i).compute(context);
		}
		return tuple;
	}

}
