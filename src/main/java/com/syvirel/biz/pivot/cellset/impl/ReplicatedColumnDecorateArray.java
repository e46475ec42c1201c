package com.syvirel.biz.pivot.cellset.impl;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.ixdaro.chunks.cells.impl.ObjectArrayCursor;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IDecoratedArray;
import com.selsaren.chunk.IVectorArrayWriter;
import com.selsaren.column.IColumn;

/**
 * A column wrapping another decorate array, and which can be replicated a certain number of times.
 */
public class ReplicatedColumnDecorateArray<U extends IColumn<K> & IDecoratedArray<Object, K> & IVectorArrayWriter, K
		> extends AReplicatedColumn<U, K> implements IDecoratedArray<Object, K>, IVectorArrayWriter {

	/**
	 * Constructor.
	 *
	 * @param underlying the underlying decorated array.
	 * @param factor     the number of occurrences of the underlying array content
	 */
	public ReplicatedColumnDecorateArray(U underlying, int factor) {
		super(underlying, factor);
	}


	@Override
	public void setDecoratedValue(int position, Object value) {
		// The write goes to the shared underlying position, so all factor replicas of that row see
		// the new value.
		underlying.setDecoratedValue(getUnderlyingPosition(position), value);
	}

	@Override
	public Object getDecoratedValue(int position) {
		return underlying.getDecoratedValue(getUnderlyingPosition(position));
	}

	@Override
	public boolean isTransient() {
		// Transience and allocation settings are those of the underlying array, since the data
		// lives there.
		return underlying.isTransient();
	}

	@Override
	public IAllocationSettings getAllocationSettings() {
		return underlying.getAllocationSettings();
	}
	
	@Override
	public IArrayCursor createArrayCursor() {
		// The cursor is built on this wrapper, so its positions are replicated positions mapped to
		// the underlying ones.
		return new ObjectArrayCursor(this);
	}
}
