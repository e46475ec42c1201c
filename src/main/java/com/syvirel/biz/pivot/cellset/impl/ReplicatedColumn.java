package com.syvirel.biz.pivot.cellset.impl;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.ixdaro.chunks.cells.impl.ObjectArrayCursor;
import com.selsaren.column.IColumn;

/**
 * A read only column wrapping another column, and which can be replicated a certain number of times.
 * It defines a new set of row IDs, while the underlying column has n times fewer rows.
 */
public class ReplicatedColumn<K> extends AReplicatedColumn<IColumn<K>, K> {

	/**
	 * Constructor.
	 *
	 * @param underlying the underlying column.
	 * @param factor     the number of occurrences of the underlying column content
	 */
	public ReplicatedColumn(IColumn<K> underlying, int factor) {
		// The wrapped column keeps its own row count. This column exposes factor times as many row
		// IDs.
		super(underlying, factor);
	}

	@Override
	public IArrayCursor createArrayCursor() {
		// The cursor is built on this column, not on the underlying one, so it walks replicated
		// row IDs.
		return new ObjectArrayCursor(this);
	}
}
