package com.selsaren.column;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.ixdaro.chunks.cells.impl.IntegerArrayCursor;

/**
 * IColumnInteger is a {@link IColumn} of primitive integers.
 */
public interface IColumnInteger extends IColumn<Integer> {

	/**
	 * Every integer column gets an integer cursor by default unless an implementation overrides
	 * this.
	 */
	@Override
	default IArrayCursor createArrayCursor() {
		return new IntegerArrayCursor(this);
	}
}
